package com.bosch.ptmt.thermal.ui.fragment.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;
import com.bosch.ptmt.thermal.ui.activity.ToDoActivity;

/**
 * Class to manage the Todo Dialog view.This is used to add or edit the Todo
 */
public class TodoDialogFragment extends CreateBaseDialogFragment implements View.OnClickListener {

    /**
     * Set through newInstance. It is cleared by the first touch on the name field or by Save, so
     * the name is cleared at most once.
     */
    private boolean isEditForFirstTime = false;
    private Button btnSave;
    private View.OnClickListener onClickListener;
    private Context context;

    /**
     * Creates the dialog; when isEditForFirstTime is set, the first touch clears the default name.
     * @param context
     */
    public static TodoDialogFragment newInstance(Context context, Boolean isEditForFirstTime) {
        // The Boolean is unboxed when passed to setEditForFirstTime, so a null argument throws a
        // NullPointerException.
        TodoDialogFragment f = new TodoDialogFragment();
        f.setEditForFirstTime(isEditForFirstTime);
        return f;
    }

    public boolean isEditForFirstTime() {
        return isEditForFirstTime;
    }

    private void setEditForFirstTime(boolean editForFirstTime) {
        isEditForFirstTime = editForFirstTime;
    }

    @Deprecated
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.fragment_note_dialog, container);

        TextView tv = (TextView) rootView.findViewById(R.id.change_project_name_heading);
        tv.setText(getResources().getString(R.string.create_a_new_todo));

        currentProject = getCurrentProject();
        editTxtName = (EditText) rootView.findViewById(R.id.note_edit_text);
        editTxtName.setTypeface(mFont_boschsans_regular);
        if (currentTodo != null) {
            editTxtName.setText(currentTodo.getName());
        } else {
            editTxtName.setText(getResources().getString(R.string.new_todo_name));
        }

        // Puts the cursor after the last character of the pre-filled name.
        editTxtName.setSelection(editTxtName.getText().length());

        // The watcher is added after the initial setText, so pre-filling does not fire it while
        // btnSave is still unassigned. The Save button's state before the first edit therefore
        // comes from the layout.
        editTxtName.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Save is only enabled for a non-blank name
                if (s.toString().trim().length() > 0) {
                    btnSave.setEnabled(true);
                    btnSave.setBackgroundColor(getResources().getColor(R.color.grid_item_text_color));
                } else {
                    btnSave.setEnabled(false);
                    btnSave.setBackgroundColor(Color.GRAY);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Returning false lets the touch go on to the field's normal handling (focus, cursor,
        // keyboard) after the text has been cleared. Clearing the text fires the watcher, which
        // disables Save because the name is now empty.
        editTxtName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isEditForFirstTime) {
                    editTxtName.setText("");
                    setEditForFirstTime(false);
                }
                return false;
            }
        });

        btnSave = (Button) rootView.findViewById(R.id.saveButton_note);
        btnSave.setOnClickListener(this);
        Button mBtnCancel = (Button) rootView.findViewById(R.id.cancelButton_note);
        mBtnCancel.setOnClickListener(this);
        if (savedInstanceState != null) {
            String todoId = savedInstanceState.getString("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_ID");
            if (currentProject != null && todoId != null) {
                NoteModel todoModel = currentProject.getTodoById(todoId);
                if (todoModel != null) {
                    setCurrentToDo(currentProject, todoModel);
                }
            }
        }
        // Clears the window's default background so only the inflated layout is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return rootView;
    }

    /**
     * Called to retrieve per-instance state from an fragment
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (currentTodo != null) {
            savedInstanceState.putString("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_ID", currentTodo.getIdentifier());
        }
    }

    /**
     * Called when the Fragment is visible to the user.
     */
    @Override
    public void onStart() {
        super.onStart();
        // set dialog size
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Called when a view has been clicked.
     * Handles the view click events
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelButton_note:
                closeDialog();
                break;
            case R.id.saveButton_note: {
                saveTodoDeatils();
                setEditForFirstTime(false);
                goToDoActivity();

                if (getActivity() instanceof RetrieveCustomerData)
                    ((RetrieveCustomerData) getActivity()).closeSoftKeyboard();
                break;
            }
        }

        // Runs after the switch for every clicked view, including ids the switch does not match.
        if (onClickListener != null) {

            onClickListener.onClick(v);
        }
    }

    /**
     * Reads currentTodo, so it must be set by the time Save is clicked. KEY_TODO_CREATED is always
     * sent as false.
     */
    private void goToDoActivity() {
        Intent intent = new Intent(getActivity(), ToDoActivity.class);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_ID", currentTodo.getIdentifier());
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_CREATED", false);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_ATTACHED_ID", currentTodo.getAttachedIdentifier());
        startActivity(intent);
    }


}
