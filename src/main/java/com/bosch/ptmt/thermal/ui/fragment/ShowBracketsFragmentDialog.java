/*
 * Shows an info dialog with a message, an OK button and an optional "don't show again" checkbox
 * for a plan. newInstance stores the plan, a context and the checkbox-visibility flag in fields.
 * onCreateView then inflates the layout, wires the OK button and the checkbox listener, and
 * applies that flag. onResume reloads the message and the checkbox state from the plan. Checkbox
 * changes are written to Session, and OK marks the plan and notifies the hosting PlanActivity.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.ui.activity.PlanActivity;

public class ShowBracketsFragmentDialog extends DialogFragment implements View.OnClickListener{

    private PlanModel plan;
    private Context context;
    private CheckBox checkDontShowAgain;
    private String infoText;
    private TextView textInfo;
    /**
     * Read only in onCreateView, so it must be set before the view is built for the checkbox
     * visibility to take effect.
     */
    private boolean shouldShowDontShowDialog;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean isQuickSketch;

    /**
     * Creates a dialog for the given plan.
     *
     * @param context the app context
     * @return a configured instance of FragmentDialog
     */
    public static ShowBracketsFragmentDialog newInstance(Context context, PlanModel plan, boolean shouldShowDontShowDialog) {
        // The values go into fields rather than arguments; setRetainInstance(true) in onCreateView
        // keeps this instance, and so these fields, across configuration changes.
        ShowBracketsFragmentDialog m = new ShowBracketsFragmentDialog();
        m.setPlan(plan);
        m.setContext(context);
        m.shouldShowDontShowDialog(shouldShowDontShowDialog);
        return m;
    }

    public void setQuickSketch(boolean isQuickSketch) {
        this.isQuickSketch = isQuickSketch;
    }

    public boolean isQuickSketch() {
        return isQuickSketch;
    }

    @Override
    public void onClick(View view) {
        ((PlanActivity) getActivity()).setShowBracketDialogOpen(true);
        if (plan != null) {
            plan.setDontShowBracketsMessage(true);
        }
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        View view = inflater.inflate(R.layout.fragment_dialog_info, container);
        // The title feature has to be requested before the dialog's content is set, which happens
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        textInfo = (TextView) view.findViewById(R.id.text_info);
        textInfo.setText(infoText);

        view.findViewById(R.id.button_ok).setOnClickListener(this);

        checkDontShowAgain = (CheckBox) view.findViewById(R.id.check_dont_show_again);
        checkDontShowAgain.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Without a stored context the change is dropped and the Session value stays as it
                // was.
                if (context != null) {
                    Session.getSession().setDontShowBracketDialog(context, b);
                }
            }
        });
        // Runs after the checkbox is looked up, so the null branch is not taken from here.
        toggleDontShowDialog(shouldShowDontShowDialog);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setRetainInstance(true);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        textInfo.setText(infoText);
        // setChecked fires the listener above when the state changes, so the plan's flag is also
        // written to Session.
        checkDontShowAgain.setChecked(plan != null && plan.isDontShowBracketsMessage());
    }


    public void setInfoText(String infoText) {
        this.infoText = infoText;
        // Before the view exists the text is only stored, and onCreateView applies it.
        if (textInfo != null) {
            textInfo.setText(infoText);
        }
    }

    /**
     * need to show the don't show dialog again checkbox
     *
     * @param state whether the checkbox is shown
     */
    private void toggleDontShowDialog(boolean state) {
        if (checkDontShowAgain != null) {
            if (state) {
                checkDontShowAgain.setVisibility(View.VISIBLE);
            } else {
                checkDontShowAgain.setVisibility(View.GONE);
            }
        } else {
            checkDontShowAgain.setVisibility(View.VISIBLE);
        }
    }

    private void shouldShowDontShowDialog(boolean state) {
        this.shouldShowDontShowDialog = state;
    }

    private void setPlan(PlanModel plan) {
        this.plan = plan;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

}
