package com.bosch.ptmt.thermal.ui.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.ItemCalculatorGroup;
import com.bosch.ptmt.thermal.ui.activity.AbstractBaseActivity;

/**
 * Bottom-anchored single-field editor. Outside calculator mode, input is capped at 30 characters
 * and a counter shows the characters left, blinking red at the cap. Enter or Done saves through
 * the host activity and closes; Back closes without saving.
 */
public class EditTextDialogFragment extends DialogFragment
        implements View.OnClickListener,
        DialogInterface,
        TextView.OnEditorActionListener, Animation.AnimationListener {

    private String mIdentifier;
    /**
     * The edit field of this dialog's own view.
     */
    private EditText mEditField;
    private TextView text_quanity;
    private boolean isCalculatorPopup = false;


    /**
     * Create a new instance of EditTextDialogFragment
     *
     * @param context The application context used to retrieve
     *                the resources from
     * @return A new instance of the fragment
     */
    public static EditTextDialogFragment newInstance(Context context) {
        return new EditTextDialogFragment();
    }

    /**
     * Begins the blinking animation and set the text color to red
     */
    private void animateQuantityTextLength() {
        // The red colour lasts only until onAnimationEnd or stopAnimation sets the grey back.
        text_quanity.setTextColor(Color.RED);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.blink_anim);
        anim.setAnimationListener(this);
        text_quanity.startAnimation(anim);
    }

    /**
     * Callback method which is called when animation of
     * Text_Quantity is finished.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        text_quanity.setTextColor(ResourcesCompat.getColor(getResources(), R.color.bosch_dark_grey, null));
    }

    /**
     * Callback method which is called when component
     * is being clicked.
     *
     * @param v Component which is being clicked.
     */
    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Dismisses the dialog
     */
    private void onClose() {
        dismiss();
    }

    /**
     * Callback method which is called when fragment
     * is to be created.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        /* Get parameters from the arguments */
        Bundle arguments = getArguments();
        if (arguments != null) {
            mIdentifier = arguments.getString("noteId");
        }

        // restore the note updates
        if (savedInstanceState != null) {
            // Saved state is read after the arguments, so a restored identifier replaces the one
            // passed in.
            mIdentifier = savedInstanceState.getString("identifier", null);
        }

        /*  if popup is called from calculator popup func */
        isCalculatorPopup = arguments.getBoolean("isCalculatorPopup");

        final View view = inflater.inflate(R.layout.fragment_edit_note_no_char_limit, container);

        /* Initialize edit note view component, with character limit 30 */
        mEditField = (EditText) view.findViewById(R.id.txt_edit_note);
        // Only the non-calculator dialog gets the length filter; calculator popups accept any
        // length and never get a counter view.
        if (!isCalculatorPopup) {
            mEditField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        }

        // request focus for the edit field, so immediate editing is possible.
        mEditField.requestFocus();

        // indicate IME to recognize a focused layout
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // update the input field for the IME action
        mEditField.setOnEditorActionListener(this);
        // The "textBox" argument is required here; a missing value makes trim() throw.
        mEditField.setText(arguments.getString("textBox").trim());
        /* Now, move the cursor to the end of the text. */
        mEditField.setSelection(mEditField.getText().length());

        if (!isCalculatorPopup) {
            text_quanity = (TextView) view.findViewById(R.id.txt_note_len);
            // Shows the characters remaining, e.g. 22 typed gives "8".
            text_quanity.setText(String.valueOf((30) - mEditField.getText().length()));
            if (mEditField.getText().length() == 30) {
                animateQuantityTextLength();
            }
        }

        // set the proper style
        getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
        // A ColorDrawable of 0 is fully transparent, so only the layout's own background shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getDialog().getWindow().setGravity(Gravity.BOTTOM);

        if (mEditField != null && !isCalculatorPopup) {
            int count = 30 - mEditField.getText().length();
            text_quanity.setText(String.valueOf(count));
        }
        // Registered after the initial setText, so that text does not fire it; the restore below
        // does, which refreshes the counter and blink state.
        mEditField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (!isCalculatorPopup && s.length() == 30) {
                    animateQuantityTextLength();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                int charSize = s.length();
                if (!isCalculatorPopup) {
                    // Recomputed on every edit; dropping below 30 calls stopAnimation to clear the
                    // red blink.
                    text_quanity.setText(String.valueOf((30) - mEditField.getText().length()));
                    if (s.length() == 30) {
                        animateQuantityTextLength();
                    } else {
                        stopAnimation();
                    }
                }
            }
        });
        // Applied last so text saved on rotation wins over the "textBox" argument.
        if (savedInstanceState != null) {
            //name
            mEditField.setText(savedInstanceState.getString("NoteData", "").trim());
            mEditField.setSelection(mEditField.getText().length());
        }

        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        ItemCalculatorGroup.newInstance(getResources().getString(R.string.group));
        // A hardware Enter (event non-null) or IME Done both finish editing; other actions return
        // false and are passed on.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
            // Calculator popups close without saving; otherwise the host must be an
            // AbstractBaseActivity or the cast throws.
            if (!isCalculatorPopup) {
                ((AbstractBaseActivity) getActivity())
                        .onEditSaveNameChanges(mIdentifier, mEditField.getText().toString().trim());
            }
            onClose();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment the dismiss message is cleared before the view is torn down, so
        // destroying the view does not send it.
        if (getDialog() != null && getRetainInstance()) {
            ItemCalculatorGroup.newInstance(getResources().getString(R.string.group));
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * Callback method which is called when fragment
     * is resumed after being on pause state.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Back is consumed and only closes; nothing is saved. Other keys return false.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    onClose();
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Callback method which is called when view
     * is created.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Dialog dialog = getDialog();
        if (dialog != null) {
            // Touches outside are ignored; the dialog closes only through Back, Enter or Done.
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Callback method which is called when fragment
     * is saved before being destroyed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the trimmed text under "NoteData" and the identifier under "identifier";
        // onCreateView reads both back.
        super.onSaveInstanceState(outState);

        // Update the note data
        outState.putString("NoteData", mEditField.getText().toString().trim());
        // Retain the note data reference
        outState.putString("identifier", mIdentifier);
    }

    /**
     * Stops any animation on the updated quantity length
     */
    private void stopAnimation() {
        // text_quanity is assigned only outside calculator mode, so the guard keeps it from being
        // touched when null.
        if (!isCalculatorPopup) {
            text_quanity.setTextColor(ResourcesCompat.getColor(getResources(), R.color.bosch_dark_grey, null));
            text_quanity.clearAnimation();
        }
    }

    /**
     * Not used
     */
    @Override
    public void cancel() {

    }

    /**
     * Not used
     */
    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Not used
     */
    @Override
    public void onAnimationRepeat(Animation animation) {

    }


}
