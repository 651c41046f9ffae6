/*
 * Shows a one-field dialog for naming a note, with save and cancel buttons. It relies on state
 * inherited from CreateBaseDialogFragment: currentProject, currentNote and editTxtName. The field
 * starts with the existing note's name or a default label, and the save button is enabled only
 * while the trimmed text is non-empty. Save calls the inherited saveNoteDetails and then opens
 * NoteActivity for currentNote, while cancel calls closeDialog. The note id is written to the
 * saved state and looked up again in currentProject when the view is recreated.
 */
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

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.ui.activity.NoteActivity;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;

public class NoteDialogFragment extends CreateBaseDialogFragment implements View.OnClickListener
{
    private Button btn_save;

    /**
     * When non-null, it receives every click after this fragment has handled it.
     */
    private View.OnClickListener onClickListener;

    //Clears the default note name on the first touch of the name field.
    private boolean isEditForFirstTime = false;

    /**
     * isEditTxtText turns on clearing the field at the first touch; it must not be null, because
     * it is unboxed into the boolean field.
     */
    public static NoteDialogFragment newInstance(Context context, Boolean isEditTxtText)
    {
        NoteDialogFragment fragment = new NoteDialogFragment();
        fragment.setEditForFirstTime(isEditTxtText);
        return fragment;
    }

    public boolean isEditForFirstTime()
    {
        return isEditForFirstTime;
    }

    private void setEditForFirstTime(boolean isEditForFirstTime)
    {
        this.isEditForFirstTime = isEditForFirstTime;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(com.bosch.ptmt.thermal.R.layout.fragment_note_dialog, container);

        // Copied into the inherited field so the saved-state restore below can look the note up in
        // the project.
        currentProject = this.getCurrentProject();

        editTxtName = (EditText) view.findViewById(com.bosch.ptmt.thermal.R.id.note_edit_text);
        editTxtName.setTypeface(mFont_boschsans_regular);

        if (currentNote != null)
        {
            editTxtName.setText(currentNote.getName());
        }
        else
        {
            editTxtName.setText(getResources().getString(com.bosch.ptmt.thermal.R.string.new_note));
        }

        // Places the cursor after the prefilled name.
        editTxtName.setSelection(editTxtName.getText().length());

        // Added only after the text is prefilled, so the prefill does not trigger it and the save
        // button starts in the state the layout gives it.
        editTxtName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Whitespace alone counts as empty: "   " trims to length 0, which disables the
                // button and turns it gray. Any other text enables it with the
                // grid_item_text_color background.
                if (s.toString().trim().length() > 0)
                {
                    btn_save.setEnabled(true);
                    btn_save.setBackgroundColor(getResources().getColor(com.bosch.ptmt.thermal.R.color.grid_item_text_color));
                }
                else
                {
                    btn_save.setEnabled(false);
                    btn_save.setBackgroundColor(Color.GRAY);
                }
            }
        });

        // Returning false lets the touch still reach the EditText for focus and the keyboard.
        // Clearing the text fires the watcher, so save stays disabled until the user types.
        // Resetting the flag makes the clearing happen only once.
        editTxtName.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (isEditForFirstTime)
                {
                    editTxtName.setText("");
                    setEditForFirstTime(false);
                }
                return false;
            }
        });

        btn_save = (Button) view.findViewById(com.bosch.ptmt.thermal.R.id.saveButton_note);
        btn_save.setOnClickListener(this);

        Button btn_cancel = (Button) view.findViewById(com.bosch.ptmt.thermal.R.id.cancelButton_note);
        btn_cancel.setOnClickListener(this);

        // Only a note that both has a saved id and still exists in the current project is
        // restored; otherwise currentNote is left unchanged.
        if (savedInstanceState != null)
        {
            String noteId = savedInstanceState.getString("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID");
            if (currentProject != null && noteId != null)
            {
                NoteModel note = currentProject.getNoteById(noteId);
                if (note != null)
                {
                    this.setCurrentNote(currentProject, note);
                }
            }
        }

        // remove background of Dialog.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (currentNote != null)
        {
            // Uses the same key that onCreateView reads back; nothing is written when there is no
            // current note.
            outState.putString("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID", currentNote.getIdentifier());
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // change size of dialog
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v)
    {

        switch (v.getId())
        {
            case com.bosch.ptmt.thermal.R.id.saveButton_note:
                // Order matters: the inherited save runs first, then gotoNoteActivity reads
                // currentNote's identifier. The keyboard is closed only when the host activity is
                // a RetrieveCustomerData.
                saveNoteDetails();
                setEditForFirstTime(false);
                gotoNoteActivity();

                if (getActivity() instanceof RetrieveCustomerData)
                {
                    ((RetrieveCustomerData) getActivity()).closeSoftKeyboard();
                }
                break;

            case com.bosch.ptmt.thermal.R.id.cancelButton_note:
                closeDialog();
                break;
        }

        if (onClickListener != null)
        {
            // Runs for both buttons and any other view, after the fragment's own handling.
            onClickListener.onClick(v);
        }
    }

    private void gotoNoteActivity()
    {
        // Dereferences currentNote, so a note must be set by this point. The KEY_NOTE_CREATED
        // extra is false, and the note's attached identifier is passed along.
        Intent intent = new Intent(getActivity(), NoteActivity.class);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID", currentNote.getIdentifier());
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_CREATED", false);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_ATTACHED_ID", currentNote.getAttachedIdentifier());
        startActivity(intent);
    }


}
