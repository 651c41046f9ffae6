/*
 * Shows a dialog that cannot be cancelled, with Confirm and Cancel buttons and a "don't show"
 * checkbox. The checkbox starts from the value stored in Session and writes each change back to
 * Session straight away. Each button dismisses the dialog first and then reports the choice to the
 * optional UserInterviewDialogListener.
 */
package com.bosch.ptmt.thermal.ui.fragment.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;

public class UserInterviewDialogFragment extends CreateBaseDialogFragment implements
        View.OnClickListener {
    private Context mContext;
    private UserInterviewDialogListener userInterviewDialogListener;

    /**
     * The context is kept only in a field, not in the fragment arguments. onCreateView falls back
     * to ThermalApp.getActivity() when the field is null.
     */
    public static UserInterviewDialogFragment newInstance(Context context) {
        UserInterviewDialogFragment f = new UserInterviewDialogFragment();
        f.mContext = context;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onClick(View v) {
        // The listener is called after dismiss(), and only if one is set. Any other view id just
        // dismisses the dialog.
        switch (v.getId()) {
            case R.id.confirmButton:
                dismiss();
                if (getListener() != null) {
                    getListener().onUserConfirmation();
                }
                break;
            case R.id.cancelButton:
                dismiss();
                if (getListener() != null) {
                    getListener().onUserDismiss();
                }
                break;
            default:
                dismiss();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.fragment_dialog_user_interview, container);
        CheckBox dontShowCheckbox = (CheckBox) rootView.findViewById(R.id.checkboxDontShow);
        // Keeping the instance holds mContext and the listener across configuration changes.
        // setCancelable(false) means the dialog closes only through its buttons.
        setRetainInstance(true);
        setCancelable(false);

        if (mContext == null) {
            mContext = ThermalApp.getActivity();
        }

        // With no context available, the checkbox keeps its layout default, and later toggles are
        // not stored.
        if (mContext != null) {
            dontShowCheckbox.setChecked(Session.getSession().getDontShowInterviewDialogStatus(mContext));
        }
        dontShowCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mContext != null) {
                    Session.getSession().setDontShowInterviewDialogStatus(mContext, isChecked);
                }
            }
        });
        Button confirmButton = (Button) rootView.findViewById(R.id.confirmButton);
        Button cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // The window is checked for null here, so no background is changed when there is none.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        return rootView;
    }

    public UserInterviewDialogListener getListener() {
        return userInterviewDialogListener;
    }

    public void setListener(UserInterviewDialogListener userInterviewDialogListener) {
        this.userInterviewDialogListener = userInterviewDialogListener;
    }

    /**
     * Only one of these callbacks is made for each button press, through setListener.
     */
    public interface UserInterviewDialogListener {
        void onUserConfirmation();

        void onUserDismiss();
    }
}
