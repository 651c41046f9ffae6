package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.NoteTodoModel;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.JsonUtils;

import java.util.Collections;
import java.util.List;

public class ToDoListAdapter extends ArrayAdapter<NoteModel> implements View.OnClickListener, Filterable {

    private View.OnClickListener onClickListener;
    /**
     * Read once in the constructor; selects four preview lines on phones and five on tablets.
     */
    private boolean isTablet;
    private int countTextViewsFilled;

    public ToDoListAdapter(Context context, List<NoteModel> items) {
        // Resource 0 is passed because getView inflates its own layout.
        super(context, 0, items);
        isTablet = DeviceUtils.isTablet(context);
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        // Check if contentView can be reused, if not, then bind it to new view button
        ViewHolder holder;
        if (contentView == null) {
            contentView = View.inflate(getContext(), R.layout.grid_item_todo, null);
            holder = new ViewHolder();
            holder.todoDetailsContainer = contentView.findViewById(R.id.detailsPreviewRow);
            holder.todoPlanContainer = contentView.findViewById(R.id.detailsCreationRow);
            holder.icon_delete_todo = contentView.findViewById(R.id.icon_delete_todo);
            // Delete-icon clicks go to this adapter, which passes them on in onClick.
            holder.icon_delete_todo.setOnClickListener(this);
            holder.label_todo_name = contentView.findViewById(R.id.label_todo_name);
            holder.label_todo_open_count = contentView.findViewById(R.id.icon_card_todo_open_count);
            holder.label_todo_done_count = contentView.findViewById(R.id.icon_card_todo_done_count);
            holder.labelOne = contentView.findViewById(R.id.label_todo_one);
            holder.labelTwo = contentView.findViewById(R.id.label_todo_two);
            holder.labelThree = contentView.findViewById(R.id.label_todo_three);
            holder.labelFour = contentView.findViewById(R.id.label_todo_four);
            holder.labelFive = contentView.findViewById(R.id.label_todo_five);
            holder.icon_show_attached = contentView.findViewById(R.id.icon_card_todo_attached);
            holder.todoModifiedDate = contentView.findViewById(R.id.modified_todo_date);
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }
        // A null entry is handled by the null checks below and leaves only the creation row
        // visible.
        final NoteModel todoModel = getItem(position);

        // Bind data from selected element to view through view holder
        holder.todoDetailsContainer.setVisibility(todoModel != null ? View.VISIBLE : View.GONE);
        holder.todoPlanContainer.setVisibility(todoModel == null ? View.VISIBLE : View.GONE);
        // An empty string is set rather than skipping the call, so a recycled card does not keep
        // the previous note's name.
        if (todoModel != null && todoModel.getName() != null)
            holder.label_todo_name.setText(String.valueOf(todoModel.getName()));
        else
            holder.label_todo_name.setText("");

        if (todoModel != null && todoModel.getModifiedDate() != null) {
            holder.todoModifiedDate.setText(JsonUtils.formatDateForPlanList((todoModel.getModifiedDate())));
        } else {
            holder.todoModifiedDate.setText("");
        }

        if (todoModel != null && todoModel.getAllOpenTodos() != null) {
            // Both branches show the list size, so an empty list shows 0.
            if (todoModel.getAllOpenTodos().size() > 0) {
                holder.label_todo_open_count.setText(String.valueOf(todoModel.getAllOpenTodos().size()));
            } else {
                holder.label_todo_open_count.setText(String.valueOf(0));
            }
        }

        if (todoModel != null && todoModel.getTodos() != null && todoModel.getAllOpenTodos() != null) {
            int doneIemCount = todoModel.getTodos().size() - todoModel.getAllOpenTodos().size();
            if (doneIemCount > 0) {
                holder.label_todo_done_count.setText(String.valueOf(doneIemCount));
            } else {
                holder.label_todo_done_count.setText(String.valueOf(0));
            }
        }

        // Any identifier other than null or "0" shows the attached icon; INVISIBLE keeps its space
        // in the layout.
        if (todoModel != null)
            if (todoModel.getAttachedIdentifier() != null
                    && !todoModel.getAttachedIdentifier().equals("0"))
                holder.icon_show_attached.setVisibility(View.VISIBLE);
            else
                holder.icon_show_attached.setVisibility(View.INVISIBLE);

        // All five preview lines are hidden before filling, so a recycled card shows no lines left
        // from an earlier note.
        holder.labelOne.setVisibility(View.INVISIBLE);
        holder.labelTwo.setVisibility(View.INVISIBLE);
        holder.labelThree.setVisibility(View.INVISIBLE);
        holder.labelFour.setVisibility(View.INVISIBLE);
        holder.labelFive.setVisibility(View.INVISIBLE);

        // Done todos are only shown while labels are left after the open ones
        boolean areDoneTodosChecked = true;
        if (todoModel != null) {

            countTextViewsFilled = 0;
            // Collections.sort rearranges, in place, the list returned by getAllOpenTodos, using
            // comparator 2.
            if (todoModel.getAllOpenTodos().size() > 0) {
                List<NoteTodoModel> sortedJsonModelListTODOOpen = todoModel.getAllOpenTodos();
                Collections.sort(sortedJsonModelListTODOOpen, NoteTodoModel.getComparator(2));
                for (int i = 0; i < sortedJsonModelListTODOOpen.size(); i++) {
                    if (i == 0) {
                        countTextViewsFilled++;
                        holder.labelOne.setVisibility(View.VISIBLE);
                        // The bullet and space form a two-character prefix that strikeText leaves
                        // unstruck.
                        holder.labelOne.setText("\u2022 " + sortedJsonModelListTODOOpen.get(i).getText());
                    }

                    if (i == 1) {
                        countTextViewsFilled++;
                        holder.labelTwo.setVisibility(View.VISIBLE);
                        holder.labelTwo.setText("\u2022 " + sortedJsonModelListTODOOpen.get(i).getText());
                    }

                    if (i == 2) {
                        countTextViewsFilled++;
                        holder.labelThree.setVisibility(View.VISIBLE);
                        holder.labelThree.setText("\u2022 " + sortedJsonModelListTODOOpen.get(i).getText());
                    }

                    if (i == 3) {
                        countTextViewsFilled++;
                        holder.labelFour.setVisibility(View.VISIBLE);
                        holder.labelFour.setText("\u2022 " + sortedJsonModelListTODOOpen.get(i).getText());
                        if (!isTablet) {
                            areDoneTodosChecked = false;
                        }
                    }

                    if (isTablet && i == 4) {
                        // for Tablet view, only 5 todos should be shown hence this is mentioned explicitly
                        countTextViewsFilled++;
                        holder.labelFive.setVisibility(View.VISIBLE);
                        holder.labelFive.setText("\u2022 " + sortedJsonModelListTODOOpen.get(i).getText());
                        areDoneTodosChecked = false;
                        break;
                    }
                }
            }
        }

        if (areDoneTodosChecked && todoModel != null) {
            if (todoModel.getAllDoneTodos().size() > 0) {
                List<NoteTodoModel> sortedJsonModelListTODODone = todoModel.getAllDoneTodos();
                // Same comparator 2 ordering, applied in place to the list from getAllDoneTodos.
                Collections.sort(sortedJsonModelListTODODone, NoteTodoModel.getComparator(2));
                for (int j = 0; j < sortedJsonModelListTODODone.size(); j++) {
                    switch (countTextViewsFilled) {
                        case 0:
                            // Setting a plain string and then calling strikeText replaces any
                            // earlier text and span, so each bind draws the line afresh.
                            if (j == 0 && holder.labelOne.getText() != null) {
                                holder.labelOne.setVisibility(View.VISIBLE);
                                holder.labelOne.setText("\u2022 " + sortedJsonModelListTODODone.get(j).getText());
                                strikeText(holder.labelOne, holder.labelOne.getText().toString());
                            }

                            if (j == 1 && holder.labelTwo.getText() != null) {
                                holder.labelTwo.setVisibility(View.VISIBLE);
                                holder.labelTwo.setText("\u2022 " + sortedJsonModelListTODODone.get(j).getText());
                                strikeText(holder.labelTwo, holder.labelTwo.getText().toString());
                            }

                            if (j == 2 && holder.labelThree.getText() != null) {
                                holder.labelThree.setVisibility(View.VISIBLE);
                                holder.labelThree.setText("\u2022 " + sortedJsonModelListTODODone.get(j).getText());
                                strikeText(holder.labelThree, holder.labelThree.getText().toString());
                            }

                            if (j == 3 && holder.labelFour.getText() != null) {
                                holder.labelFour.setVisibility(View.VISIBLE);
                                holder.labelFour.setText("\u2022 " + sortedJsonModelListTODODone.get(j).getText());
                                strikeText(holder.labelFour, holder.labelFour.getText().toString());
                            }

                            if (isTablet && j == 4 && holder.labelFive.getText() != null) {
                                holder.labelFive.setVisibility(View.VISIBLE);
                                holder.labelFive.setText("\u2022 " + sortedJsonModelListTODODone.get(j).getText());
                                strikeText(holder.labelFive, holder.labelFive.getText().toString());
                                // Here continue and break both end the iteration, since nothing
                                // follows the switch in the loop body.
                                continue;
                            }
                            break;
                        case 1:
                            if (j == 0 && holder.labelTwo.getText() != null) {
                                holder.labelTwo.setVisibility(View.VISIBLE);
                                holder.labelTwo.setText("\u2022 " + sortedJsonModelListTODODone.get(j).getText());
                                strikeText(holder.labelTwo, holder.labelTwo.getText().toString());
                            }

                            if (j == 1 && holder.labelThree.getText() != null) {
                                holder.labelThree.setVisibility(View.VISIBLE);
                                holder.labelThree.setText("\u2022 " + sortedJsonModelListTODODone.get(j).getText());
                                strikeText(holder.labelThree, holder.labelThree.getText().toString());
                            }

                            if (j == 2 && holder.labelFour.getText() != null) {
                                holder.labelFour.setVisibility(View.VISIBLE);
                                holder.labelFour.setText("\u2022 " + sortedJsonModelListTODODone.get(j).getText());
                                strikeText(holder.labelFour, holder.labelFour.getText().toString());
                            }

                            if (isTablet && j == 3 && holder.labelFive.getText() != null) {
                                holder.labelFive.setVisibility(View.VISIBLE);
                                holder.labelFive.setText("\u2022 " + sortedJsonModelListTODODone.get(j).getText());
                                strikeText(holder.labelFive, holder.labelFive.getText().toString());
                                continue;
                            }
                            break;
                        case 2:
                            if (j == 0 && holder.labelThree.getText() != null) {
                                holder.labelThree.setVisibility(View.VISIBLE);
                                holder.labelThree.setText("\u2022 " + sortedJsonModelListTODODone.get(j).getText());
                                strikeText(holder.labelThree, holder.labelThree.getText().toString());
                            }

                            if (j == 1 && holder.labelFour.getText() != null) {
                                holder.labelFour.setVisibility(View.VISIBLE);
                                holder.labelFour.setText("\u2022 " + sortedJsonModelListTODODone.get(j).getText());
                                strikeText(holder.labelFour, holder.labelFour.getText().toString());
                            }

                            if (isTablet && j == 2 && holder.labelFive.getText() != null) {
                                holder.labelFive.setVisibility(View.VISIBLE);
                                holder.labelFive.setText("\u2022 " + sortedJsonModelListTODODone.get(j).getText());
                                strikeText(holder.labelFive, holder.labelFive.getText().toString());
                                continue;
                            }
                            break;
                        case 3:
                            if (j == 0 && holder.labelFour.getText() != null) {
                                holder.labelFour.setVisibility(View.VISIBLE);
                                holder.labelFour.setText("\u2022 " + sortedJsonModelListTODODone.get(j).getText());
                                strikeText(holder.labelFour, holder.labelFour.getText().toString());
                            }

                            if (isTablet && j == 1 && holder.labelFive.getText() != null) {
                                holder.labelFive.setVisibility(View.VISIBLE);
                                holder.labelFive.setText("\u2022 " + sortedJsonModelListTODODone.get(j).getText());
                                strikeText(holder.labelFive, holder.labelFive.getText().toString());
                                continue;
                            }
                            break;
                        case 4:
                            if (j == 0 && holder.labelFour.getText() != null) {
                                holder.labelFive.setVisibility(View.VISIBLE);
                                holder.labelFive.setText("\u2022 " + sortedJsonModelListTODODone.get(j).getText());
                                strikeText(holder.labelFive, holder.labelFive.getText().toString());
                                break;
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        //the tag is used as plan information for delete identification
        holder.icon_delete_todo.setTag(todoModel);
        return contentView;
    }

    @Override
    public void onClick(View v) {
        // With no listener set the click is dropped.
        if (onClickListener != null) {
            onClickListener.onClick(v);
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
    }

    /**
     * Caches one card's looked-up views so recycled cards skip findViewById; stored as the card
     * view's tag.
     */
    private static class ViewHolder {
        TextView label_todo_open_count;
        TextView label_todo_done_count;
        View todoDetailsContainer;
        View todoPlanContainer;
        TextView label_todo_name;
        TextView todoModifiedDate;
        TextView icon_show_attached;
        ImageView icon_delete_todo;
        TextView labelOne;
        TextView labelTwo;
        TextView labelThree;
        TextView labelFour;
        TextView labelFive;
    }

    /**
     * Strikes from index 2 to the end and leaves the two-character bullet prefix unstruck: for "•
     * Buy milk" (length 10) the span covers characters 2 to 10, "Buy milk". BufferType.SPANNABLE
     * makes getText return a Spannable, which the cast needs. str1 must have at least two
     * characters, which the bullet prefix gives at each call.
     */
    private void strikeText(TextView tv, String str1) {
        tv.setText(str1, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) tv.getText();
        spannable.setSpan(new StrikethroughSpan(), 2, str1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
