/*
 * Shows a naming dialog for a plan, using the inherited currentPlan, currentProject and
 * editTxtName fields. The header reads as a quick-sketch title when the current plan is a quick
 * sketch and as a plan title otherwise. The field is prefilled with the plan's name or a default,
 * and save is enabled only for non-blank text. Save calls the inherited saveDetails(false) and
 * opens PlanActivity for currentPlan, while cancel calls closeDialog. The plan id survives
 * recreation through the saved-state bundle.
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
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.ui.activity.PlanActivity;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;

public class PlanDialogFragment extends CreateBaseDialogFragment implements View.OnClickListener
{
    private Button btn_save;

    private View.OnClickListener onClickListener;

    //Initial Setup Guide not to overwrite the Text,"New Plan" as it is for the first time.
    private boolean isEditForFirstTime = false;

    public boolean isEditForFirstTime()
    {
        return isEditForFirstTime;
    }

    private void setEditForFirstTime(boolean isEditForFirstTime)
    {
        this.isEditForFirstTime = isEditForFirstTime;
    }

    /**
     * isEditTxtText must not be null, because it is unboxed; when true, the first touch on the
     * name field clears it.
     */
    public static PlanDialogFragment newInstance(Context mContext, Boolean isEditTxtText)
    {
        PlanDialogFragment fragment = new PlanDialogFragment();
        fragment.setEditForFirstTime(isEditTxtText);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // This font is applied to the header, the hidden name label, the edit field and the dialog
        // title.
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(com.bosch.ptmt.thermal.R.layout.fragment_dialog_plan_detail, container);

        currentProject = this.getCurrentProject();

        headerTitle = (TextView) view.findViewById(R.id.plan_heading_text);
        // The header is chosen from currentPlan as it stands now. A plan restored later in this
        // method gets its header corrected there.
        if (currentPlan != null && currentPlan.isQuickSketch())
            headerTitle.setText(getResources().getString(R.string.quick_sketch_name_title));
        else
            headerTitle.setText(getResources().getString(R.string.plan_name_title));

        headerTitle.setTypeface(mFont_boschsans_regular);

        name = (TextView) view.findViewById(R.id.plan_name);
        name.setTypeface(mFont_boschsans_regular);

        // The label is hidden, so the name is shown only in the editable field.
        name.setVisibility(View.GONE);
        editTxtName = (EditText) view.findViewById(R.id.plan_edit_text);

        if (currentPlan != null)
        {
            editTxtName.setText(currentPlan.getName());
        }
        else
        {
            // With no plan set, the field starts with the title_plan string.
            editTxtName.setText(getResources().getString(R.string.title_plan));
        }

        editTxtName.setSelection(editTxtName.getText().length());
        editTxtName.setTypeface(mFont_boschsans_regular);

        dialogTitleText = (TextView) view.findViewById(R.id.dialog_title_text);
        dialogTitleText.setTypeface(mFont_boschsans_regular);

        btn_save = (Button) view.findViewById(R.id.saveButton_plan);
        btn_save.setOnClickListener(this);

        Button btn_cancel = (Button) view.findViewById(R.id.cancelButton_plan);
        btn_cancel.setOnClickListener(this);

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
                // Blank or whitespace-only text disables save; for example, "  " trims to length
                // 0.
                if (s.toString().trim().length() > 0)
                {
                    btn_save.setEnabled(true);
                }
                else
                {
                    btn_save.setEnabled(false);
                }
            }
        });

        editTxtName.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                // Clears the field only at the first touch and then resets the flag. Returning
                // false leaves normal EditText touch handling in place.
                if (isEditForFirstTime)
                {
                    editTxtName.setText("");
                    setEditForFirstTime(false);
                }
                return false;
            }
        });

        if (savedInstanceState != null)
        {
            String planId = savedInstanceState.getString("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID");
            if (currentProject != null && planId != null)
            {
                PlanModel plan = currentProject.getPlanById(planId);
                if (plan != null)
                {
                    this.setCurrentPlan(currentProject, plan);
                    // The header was set before this restore, so a restored quick sketch needs its
                    // title reapplied here.
                    if (plan.isQuickSketch())
                        headerTitle.setText(getResources().getString(R.string.quick_sketch_name_title));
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
        if (currentPlan != null)
        {
            // Uses the same KEY_PLAN_ID key that onCreateView reads back.
            outState.putString("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", currentPlan.getIdentifier());
        }
    }

    @Override
    public void onClick(View v)
    {

        switch (v.getId())
        {
            case R.id.saveButton_plan:
                // The inherited save runs before goToPlanActivity, which reads currentPlan's
                // identifier.
                saveDetails(false);
                setEditForFirstTime(false);
                goToPlanActivity();

                // close keyboard after done with details screen
                if (getActivity() instanceof RetrieveCustomerData)
                {
                    ((RetrieveCustomerData) getActivity()).closeSoftKeyboard();
                }
                break;

            case R.id.cancelButton_plan:
                closeDialog();
                break;
        }

        if (onClickListener != null)
        {
            onClickListener.onClick(v);
        }
    }


    private void goToPlanActivity()
    {
        Intent intent = new Intent(getActivity(), PlanActivity.class);
        // Dereferences currentPlan, so a plan must be set by the time save is tapped.
        // KEY_PLAN_CREATED is passed as true.
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", currentPlan.getIdentifier());
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_CREATED", true);
        startActivity(intent);
    }


}
