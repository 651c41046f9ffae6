/*
 * Bottom-anchored dialog for typing a short text note, with a counter that shows how many of 30
 * characters remain. The note id, placeholder id, original text and host name come from the
 * fragment arguments; on recreation, saved state overrides the first three. Pressing Enter or Done
 * compares the trimmed text with the original and calls the host's create, edit or delete
 * callback. onClose then reports the dismissal to the host. The Back key removes the placeholder
 * note when no note id is set. activityName picks which activity class getActivity() is cast to,
 * and PLAN_ACTIVITY and QUICKSKETCH_ACTIVITY both map to PlanActivity.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.ui.activity.PictureActivity;
import com.bosch.ptmt.thermal.ui.activity.PlanActivity;
import com.bosch.ptmt.thermal.ui.activity.WallViewActivity;

public class TextNoteDialogFragment extends DialogFragment implements View.OnClickListener,
        DialogInterface, TextView.OnEditorActionListener, Animation.AnimationListener {

    protected View mContent;
    /**
     * Arguments are kept so onEditorAction can read the original "textBox" text to detect an
     * unchanged note.
     */
    private Bundle bundle;
    private EditText mEditNoteET;
    private TextView mTxt_note_lenTV;
    /**
     * Id of the note being edited; null or blank means a new note is being written.
     */
    private String mIdentifier;
    /**
     * Id of the placeholder note; it is used to create the note on Done or to delete the
     * placeholder on Back.
     */
    private String mEmptyIdentifier;
    private String activityName;

    /**
     * The context is ignored and no arguments are set, so the caller must call setArguments before
     * the dialog is shown.
     */
    public static TextNoteDialogFragment newInstance(Context context) {
        return new TextNoteDialogFragment();
    }

    /**
     * Turns the counter red and plays the blink animation; onAnimationEnd and stopAnimation both
     * restore the dark grey colour.
     */
    private void animateNoteLength() {
        mTxt_note_lenTV.setTextColor(Color.RED);
        final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.blink_anim);
        animation.setAnimationListener(this);
        mTxt_note_lenTV.startAnimation(animation);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        mTxt_note_lenTV.setTextColor(ResourcesCompat.getColor(getResources(), R.color.bosch_dark_grey, null));
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    private void stopAnimation() {
        mTxt_note_lenTV.setTextColor(ResourcesCompat.getColor(getResources(), R.color.bosch_dark_grey, null));
        mTxt_note_lenTV.clearAnimation();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 0:
                break;
        }
    }

    /**
     * The host is notified only for the four known names; the dialog is dismissed in every case
     * that reaches the end.
     */
    private void onClose() {
        switch (activityName) {
            case "PLAN_ACTIVITY":
                ((PlanActivity) getActivity()).onTexNoteDialogDismiss();
                break;
            case "QUICKSKETCH_ACTIVITY":
                ((PlanActivity) getActivity()).onTexNoteDialogDismiss();
                break;
            case "PICTURE_ACTIVITY":
                ((PictureActivity) getActivity()).onTexNoteDialogDismiss();
                break;
            case "WALLVIEW_ACTIVITY":
                ((WallViewActivity) getActivity()).onTexNoteDialogDismiss();
                break;
        }
        this.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bundle = getArguments();
        if (bundle != null) {
            mIdentifier = bundle.getString("noteId");
            mEmptyIdentifier = bundle.getString("mEmptyIdentifier");
            activityName = bundle.getString("ACTIVITY_NAME");
        }
        // Saved state is read after the arguments, so after recreation it wins over them; the
        // bundle field still holds the arguments for the "textBox" comparison.
        if (savedInstanceState != null) {
            mIdentifier = savedInstanceState.getString("identifier", null);
            mEmptyIdentifier = savedInstanceState.getString("emptyIdentifier", null);
            activityName = savedInstanceState.getString("ACT_NAME", null);
        }

        View view = inflater.inflate(R.layout.fragment_edit_note, container);
        mEditNoteET = (EditText) view.findViewById(R.id.txt_edit_note);
        mEditNoteET.requestFocus();
        // Focus plus SOFT_INPUT_STATE_VISIBLE opens the keyboard as soon as the dialog appears.
        this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mTxt_note_lenTV = (TextView) view.findViewById(R.id.txt_note_len);
        mEditNoteET.setOnEditorActionListener(this);

        // The field is prefilled only when editing an existing note; for example, "Door" gives a
        // caret after the 'r' and a counter of 30 - 4 = 26.
        if (mIdentifier != null && !mIdentifier.trim().equals("")) {
            if (bundle.getString("textBox") != null) {
                mEditNoteET.setText(bundle.getString("textBox").trim());
                mEditNoteET.setSelection(mEditNoteET.getText().length());
                mTxt_note_lenTV.setText(String.valueOf(30 - mEditNoteET.getText().length()));
                if (mEditNoteET.getText().length() == 30) {
                    animateNoteLength();
                }
            }
        }

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        // For a new note the field is empty, so the counter starts at 30.
        if (null != mEditNoteET) {
            //initialise number of chars the user have to enter
            mTxt_note_lenTV.setText(String.valueOf(30 - mEditNoteET.getText().length()));
        }
        // The counter is recomputed after every edit; reaching exactly 30 characters starts the
        // blink, and any other length stops it.
        mEditNoteET.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 30) {
                    animateNoteLength();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                mTxt_note_lenTV.setText(String.valueOf(30 - mEditNoteET.getText().length()));
                if (s.length() == 30) {
                    animateNoteLength();
                } else {
                    stopAnimation();
                }
            }
        });

        // Restoring the text after the watcher is attached lets afterTextChanged recompute the
        // counter and the blink for the restored text.
        if (savedInstanceState != null) {
            mEditNoteET.setText(savedInstanceState.getString("NoteData", "").trim());
            mEditNoteET.setSelection(mEditNoteET.getText().length());
        }
        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A hardware Enter key or the IME Done action both commit the note.
        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

            // An existing note with non-blank text that differs from the original is edited; for
            // example, original "Door" and typed "Door " trim to equal strings, so no call is
            // made. Blank text deletes the note. With no id, non-blank text creates the note under
            // the placeholder id, and blank text makes no call.
            switch (activityName) {
                case "PLAN_ACTIVITY":
                    if (mIdentifier != null && !mIdentifier.trim().equals("")) {

                        if (!mEditNoteET.getText().toString().trim().equals("")) {
                            if (!mEditNoteET.getText().toString().trim().equals(bundle.getString("textBox"))) {
                                ((PlanActivity) getActivity()).onEditNote(mIdentifier, mEditNoteET.getText().toString().trim());
                            }
                        } else {
                            ((PlanActivity) getActivity()).onDeleteNote(mIdentifier);
                        }
                    } else {
                        if (!mEditNoteET.getText().toString().trim().equals("")) {
                            ((PlanActivity) getActivity()).onCreateNote(mEmptyIdentifier, mEditNoteET.getText().toString().trim());
                        }
                    }
                    break;
                // Same rules as the plan branch, with the same PlanActivity callbacks.
                case "QUICKSKETCH_ACTIVITY":
                    if (mIdentifier != null && !mIdentifier.trim().equals("")) {

                        if (!mEditNoteET.getText().toString().trim().equals("")) {
                            if (!mEditNoteET.getText().toString().trim().equals(bundle.getString("textBox"))) {
                                ((PlanActivity) getActivity()).onEditNote(mIdentifier, mEditNoteET.getText().toString().trim());
                            }
                        } else {
                            ((PlanActivity) getActivity()).onDeleteNote(mIdentifier);
                        }
                    } else {
                        if (!mEditNoteET.getText().toString().trim().equals("")) {
                            ((PlanActivity) getActivity()).onCreateNote(mEmptyIdentifier, mEditNoteET.getText().toString().trim());
                        }
                    }
                    break;
                // Same rules, sent to PictureActivity.
                case "PICTURE_ACTIVITY":
                    if (mIdentifier != null && !mIdentifier.trim().equals("")) {

                        if (!mEditNoteET.getText().toString().trim().equals("")) {
                            if (!mEditNoteET.getText().toString().trim().equals(bundle.getString("textBox"))) {
                                ((PictureActivity) getActivity()).onEditNote(mIdentifier, mEditNoteET.getText().toString().trim());
                            }
                        } else {
                            ((PictureActivity) getActivity()).onDeleteNote(mIdentifier);
                        }
                    } else {
                        if (!mEditNoteET.getText().toString().trim().equals("")) {
                            ((PictureActivity) getActivity()).onCreateNote(mEmptyIdentifier, mEditNoteET.getText().toString().trim());
                        }
                    }
                    break;
                // Same rules, sent to WallViewActivity.
                case "WALLVIEW_ACTIVITY":
                    if (mIdentifier != null && !mIdentifier.trim().equals("")) {

                        if (!mEditNoteET.getText().toString().trim().equals("")) {
                            if (!mEditNoteET.getText().toString().trim().equals(bundle.getString("textBox"))) {
                                ((WallViewActivity) getActivity()).onEditNote(mIdentifier, mEditNoteET.getText().toString().trim());
                            }
                        } else {
                            ((WallViewActivity) getActivity()).onDeleteNote(mIdentifier);
                        }
                    } else {
                        if (!mEditNoteET.getText().toString().trim().equals("")) {
                            ((WallViewActivity) getActivity()).onCreateNote(mEmptyIdentifier, mEditNoteET.getText().toString().trim());
                        }
                    }
                    break;
            }
            // Runs after any branch, so the host always receives the dismiss callback after the
            // create, edit or delete call.
            onClose();
            return true;
        }
        return false;
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the dialog's dismissal from
        // being reported when its view is torn down during a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is set again on every resume. Back counts as a new note only when
        // mIdentifier is null, whereas onEditorAction also treats a blank id as new.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    if (mIdentifier == null) {
                        switch (activityName) {
                            case "PLAN_ACTIVITY":
                                ((PlanActivity) getActivity()).onDeleteEmptyNote(mEmptyIdentifier);
                                break;
                            case "QUICKSKETCH_ACTIVITY":
                                ((PlanActivity) getActivity()).onDeleteEmptyNote(mEmptyIdentifier);
                                break;
                            case "PICTURE_ACTIVITY":
                                ((PictureActivity) getActivity()).onDeleteEmptyNote(mEmptyIdentifier);
                                break;
                            case "WALLVIEW_ACTIVITY":
                                ((WallViewActivity) getActivity()).onDeleteEmptyNote(mEmptyIdentifier);
                                break;
                        }
                    }
                    onClose();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getDialog() != null) {
            // Touching outside does not close the dialog, so it closes only through Enter, Done or
            // Back.
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {

        super.onSaveInstanceState(outstate);
        // These keys are the ones onCreateView reads back; the text is stored trimmed.
        outstate.putString("NoteData", mEditNoteET.getText().toString().trim());
        outstate.putString("identifier", mIdentifier);
        outstate.putString("emptyIdentifier", mEmptyIdentifier);
        outstate.putString("ACT_NAME", activityName);
    }
}
