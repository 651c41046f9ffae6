package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.NoteTodoModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;
import com.bosch.ptmt.thermal.ui.fragment.ToDoListFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.RenameItemFragment;
import com.bosch.ptmt.thermal.ui.interfaces.BottomSheetDialogListener;
import com.bosch.ptmt.thermal.ui.interfaces.NoteRenameAdapter;
import com.bosch.ptmt.thermal.utils.DialogUtil;

import java.text.SimpleDateFormat;
import java.util.List;

public class TodoCustomAdapter extends RecyclerView.Adapter<TodoCustomAdapter.ProductViewHolder>
        implements NoteRenameAdapter, BottomSheetDialogListener {

    /**
     * Static, so shared by every instance of this adapter: written by onRename and returned by
     * onNoteRename.
     */
    public static NoteModel currentNoteModel;
    private Context context;
    private List<NoteModel> todoList;
    private ProjectModel currentProject;
    private BottomSheetDialog mBottomListDialog;
    private BottomSheetDialog mBottomDialogNotificationAction;
    private ToDoListFragment toDoListFragment;
    private BottomSheetDialogListener bottomSheetDialogListener;
    private int countTextViewsFilled;
    private RenameItemFragment renameItemFragment;
    private ViewGroup parent;

    public TodoCustomAdapter(Context context, List<NoteModel> gridTodo, ToDoListFragment todoFragment) {
        this.context = context;
        this.todoList = gridTodo;
        this.toDoListFragment = todoFragment;

    }

    public TodoCustomAdapter(Context context, RenameItemFragment renameItemFragment) {
        this.context = context;
        this.renameItemFragment = renameItemFragment;

    }

    /**
     * Looks the project up again on every call, from the app-wide selected project id, and caches
     * it in currentProject, which onShareNote reads without looking it up itself.
     */
    private ProjectModel getCurrentProject() {
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null root, so the row's root layout params are not taken from a parent;
        // the parent is only kept in a field.
        View view = LayoutInflater.from(context).inflate(R.layout.todo_list, null);
        this.parent = parent;
        return new ProductViewHolder(view);
    }

    /**
     * Prepares DialogUtil's static state for the bottom sheet: an attached identifier of "0" marks
     * the note as unlinked, otherwise the linked picture is found in the current project and the
     * label becomes the linked_to string, a space and the picture's name.
     */
    public void todoLinkState(NoteModel note) {
        DialogUtil.gridNote = note;
        if (note.getAttachedIdentifier().equalsIgnoreCase("0")) {
            DialogUtil.isNoteLinked = false;
        } else {
            ProjectModel projectModel = getCurrentProject();
            PictureModel picture = projectModel.getPictureModelById(note.getAttachedIdentifier());
            // Uses the thermal name when it is non-null and non-empty, otherwise falls back to the
            // picture's plain name.
            String imageName = picture.getThermalName() != null && !picture.getThermalName().isEmpty() ? picture.getThermalName() : picture.getName();
            DialogUtil.isNoteLinked = true;
            DialogUtil.linkedNoteName = context.getResources().getString(R.string.linked_to) + " " + imageName;
        }
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        final NoteModel gridTodo = todoList.get(position);
        // Kept in a field so the anonymous click listener below can pass this adapter to the
        // dialog as its listener.
        bottomSheetDialogListener=this;
        if (gridTodo != null) {
            if (gridTodo.getName() != null) {
                holder.labelPlanName.setText(String.valueOf(gridTodo.getName()));
            }
            if (gridTodo.getModifiedDate() != null) {
                // Formats as two-digit day, two-digit month and four-digit year separated by dots.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                String dateString = simpleDateFormat.format(gridTodo.getModifiedDate().getTime());
                holder.planModifiedDate.setText(dateString);
            }
        }

        holder.noteCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toDoListFragment.onClickToDoListener(gridTodo);
            }
        });

        holder.noteIvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                todoLinkState(gridTodo);
                DialogUtil.isNoteFragmentVisible=true;
                DialogUtil.gridNote = gridTodo;
                DialogUtil.gridProject = getCurrentProject();
                DialogUtil.showBottomSheetDialog(context,gridTodo.getName(),bottomSheetDialogListener,position,"Todo Model");

            }
        });

        holder.checkBoxOne.setChecked(false);
        holder.checkBoxTwo.setChecked(false);
        holder.checkBoxThree.setChecked(false);
        setInvisile(holder.labelOne, holder.checkBoxOne, holder.lineOne);
        setInvisile(holder.labelTwo, holder.checkBoxTwo, holder.lineTwo);
        setInvisile(holder.labelThree, holder.checkBoxThree, holder.lineThree);
        if (gridTodo != null && gridTodo.getTodos().size() > 0) {

            // open todos first, followed by the done ones
            List<NoteTodoModel> alltodos = gridTodo.getAllOpenTodos();

            alltodos.addAll(gridTodo.getAllDoneTodos());
            List<NoteTodoModel> allDoneTodos = gridTodo.getAllDoneTodos();
            int todosize = alltodos.size();
            countTextViewsFilled = 0;
            for (int i = 0; i < todosize; i++) {
                switch (i) {
                    case 0:
                        setVisibility(holder.labelOne, holder.checkBoxOne, holder.lineOne);

                        if (allDoneTodos.contains(alltodos.get(i))) {
                            holder.checkBoxOne.setChecked(true);
                        }
                        holder.labelOne.setText(alltodos.get(i).getText());
                        break;
                    case 1:
                        countTextViewsFilled++;
                        holder.labelTwo.setVisibility(View.VISIBLE);
                        setVisibility(holder.labelTwo, holder.checkBoxTwo, holder.lineTwo);
                        holder.labelTwo.setText(alltodos.get(i).getText());
                        if (allDoneTodos.contains(alltodos.get(i))) {
                            holder.checkBoxTwo.setChecked(true);
                        }

                        break;
                    case 2:
                        countTextViewsFilled++;
                        holder.labelThree.setVisibility(View.VISIBLE);
                        setVisibility(holder.labelThree, holder.checkBoxThree, holder.lineThree);
                        holder.labelThree.setText(alltodos.get(i).getText());
                        if (allDoneTodos.contains(alltodos.get(i))) {
                            holder.checkBoxThree.setChecked(true);
                        }

                        break;
                }

            }
        }

    }

    private void setInvisile(TextView textView, CheckBox checkBox, TextView textView2) {
        textView.setVisibility(View.INVISIBLE);
        textView2.setVisibility(View.INVISIBLE);
        checkBox.setVisibility(View.INVISIBLE);
    }

    private void setVisibility(TextView textView, CheckBox checkBox, TextView textView2) {
        textView.setVisibility(View.VISIBLE);
        textView2.setVisibility(View.VISIBLE);
        checkBox.setVisibility(View.VISIBLE);
    }

    /**
     * Strikes the text from index 2 to the end, so the label needs at least two characters, or
     * setSpan throws because start would exceed end.
     */
    private void strikeText(TextView textView, String label) {
        textView.setText(label, TextView.BufferType.SPANNABLE);
        Spannable spanString = (Spannable) textView.getText();
        int length = label.length();
        spanString.setSpan(new StrikethroughSpan(), 2, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public int getItemCount() {
        return todoList.size();
    }

    @Override
    public NoteModel onNoteRename() {
        return currentNoteModel;
    }

    /**
     * Replaces the contents of the existing list object rather than swapping the reference, then
     * redraws every row.
     */
    public void refreshView(List<NoteModel> list) {
        todoList.clear();
        todoList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * The position is the one captured when the more icon was bound, used to pick the note the
     * activity's rename popup will act on.
     */
    @Override
    public void onRename(int position) {
        currentNoteModel = todoList.get(position);
        ((RetrieveCustomerData) context).renameTodoPopup();
    }

    /**
     * An attached identifier of "0" means no picture is linked, so the activity is asked to attach
     * one; otherwise the linked picture is opened, looked up in the project cached by
     * getCurrentProject.
     */
    @Override
    public void onShareNote(NoteModel gridNote) {
        if (gridNote.getAttachedIdentifier().equalsIgnoreCase("0")) {
            ((RetrieveCustomerData) context).attachTodo(gridNote.getAttachedIdentifier(), gridNote.getIdentifier(), gridNote.getProjectIdentifier());
        } else {
            PictureModel picture = currentProject.getPictureModelById(gridNote.getAttachedIdentifier());
            ((RetrieveCustomerData) context).onImageClick(picture, gridNote.getAttachedIdentifier());
        }
    }

    @Override
    public void onDeleteNote(NoteModel gridNote) {
        toDoListFragment.onTodoDelete(gridNote);
    }

    /**
     * These image and project callbacks belong to BottomSheetDialogListener and do nothing for
     * to-do cards.
     */
    @Override
    public void onDeleteImage(PictureModel picture) {

    }

    @Override
    public void onShareSingleImage(PictureModel gridImage) {

    }

    @Override
    public void onDeleteProject(int position) {

    }

    @Override
    public void onShareProject(ProjectModel gridProject) {

    }

    /**
     * Looks up every child view once per inflated row; noteImgMoreOption and noteIvMore are bound
     * to the same view id.
     */
    class ProductViewHolder extends RecyclerView.ViewHolder {

        TextView attachmentCount;
        ImageView noteImgMoreOption;
        View noteImageLayout;
        ConstraintLayout attachmentLayout;
        CardView noteCard;
        View planDetailsContainer;
        View createPlanContainer;
        TextView labelPlanName;
        TextView planModifiedDate;
        ImageView noteIvMore;
        TextView labelOne, labelTwo, labelThree;
        CheckBox checkBoxOne, checkBoxTwo, checkBoxThree;
        TextView lineOne, lineTwo, lineThree;

        public ProductViewHolder(View itemView) {
            super(itemView);
            noteImgMoreOption = itemView.findViewById(R.id.note_iv_more);
            noteImageLayout = itemView.findViewById(R.id.noteImageLayout);
            attachmentLayout = itemView.findViewById(R.id.noteCountLayout);
            noteCard = itemView.findViewById(R.id.todoListCardView);
            planDetailsContainer = itemView.findViewById(R.id.relativeLayoutPlanDetailContainer);
            createPlanContainer = itemView.findViewById(R.id.relativeLayoutCreatePlanContainer);
            labelPlanName = itemView.findViewById(R.id.label_plan_name);
            planModifiedDate = itemView.findViewById(R.id.textPlanDate);
            noteIvMore = itemView.findViewById(R.id.note_iv_more);
            labelOne = itemView.findViewById(R.id.textOne);
            labelTwo = itemView.findViewById(R.id.texttwo);
            labelThree = itemView.findViewById(R.id.textThree);
            checkBoxOne = itemView.findViewById(R.id.checkBox1);
            checkBoxTwo = itemView.findViewById(R.id.checkBox2);
            checkBoxThree = itemView.findViewById(R.id.firstCheckBox);
            lineOne = itemView.findViewById(R.id.textLineOne);
            lineTwo = itemView.findViewById(R.id.textLineTwo);
            lineThree = itemView.findViewById(R.id.textLineThree);
        }
    }
}
