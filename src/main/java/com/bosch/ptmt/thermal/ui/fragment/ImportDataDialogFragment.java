/*
 * Shows a non-cancelable dialog that offers to import data from up to three sources. In onResume
 * each source row is shown only when its package is installed, the floor-plan row also needs a
 * tablet, and the dialog closes itself if no row qualifies. Picking a row dismisses the dialog,
 * maps the chosen DataMergeItemType to a source label and starts ImportData with this fragment as
 * its listener. ImportData's start, result and dismiss callbacks are passed on to the
 * ImportDataDialogListener given to setListener. onCreateView fills each row's last-import date
 * from Session and binds a "don't show again" checkbox whose state Session stores as a timestamp
 * or 0.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.dataimport.ImportData;
import com.bosch.ptmt.thermal.enums.DataMergeItemType;
import com.bosch.ptmt.thermal.ui.fragment.dialog.CreateBaseDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.ImportDataMessageDialogFragment;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.JsonUtils;

import java.util.Date;

public class ImportDataDialogFragment extends CreateBaseDialogFragment implements View.OnClickListener,ImportData.onImportCompletedListener{

    private RelativeLayout importGLM;
    private RelativeLayout importGIS;
    private RelativeLayout importFloorPlan;
    /**
     * Last known checkbox state, seeded from Session in onCreateView, which lets the change
     * listener tell a real unchecked-to-checked switch apart from a repeat of the saved state.
     */
    private boolean chkBoxStatus;
    /**
     * Kept so that a message dialog still visible from an earlier check is dismissed before a new
     * one is shown.
     */
    private ImportDataMessageDialogFragment importDataMessageFragment;

    /**
     * Callbacks for the host, reached only through this fragment relaying ImportData events or the
     * cancel button, and only when a listener has been set.
     */
    public interface ImportDataDialogListener{
        public void onStartImport();
        public void onImportSuccess(boolean isSuccess,String message);
        public void onImportDialogDismiss();
    }

    private ImportDataDialogListener importDialogListener;
    private Context mContext;

    /**
     * The context is stored on the field, not in arguments, and onCreateView falls back to
     * ThermalApp.getActivity() whenever the field is null.
     */
    public static ImportDataDialogFragment newInstance(Context imContext) {
        ImportDataDialogFragment frag = new ImportDataDialogFragment();
        frag.mContext = imContext;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Each import row dismisses the dialog before starting its import. Only the cancel button
        // tells the listener about the dismissal; any other clicked view just dismisses.
        switch (v.getId()) {
            case R.id.ll_import_glm:
                dismiss();
                onImport(DataMergeItemType.GLM_measure_and_document);
                break;
            case R.id.ll_import_gis:
                dismiss();
                onImport(DataMergeItemType.GIS_measure_and_document);
                break;
            case R.id.ll_import_floor_plan:
                dismiss();
                onImport(DataMergeItemType.GLM_floor_plan);
                break;
            case R.id.button_cancel:
                dismiss();
                if (importDialogListener != null) {
                    importDialogListener.onImportDialogDismiss();
                }
                break;
            default:
                dismiss();
                break;
        }
    }

    /**
     * Builds a new ImportData for each click, with this fragment as listener so its completion
     * callbacks come back here. The enum value picks the label passed to fetchOLDAppProjects, and
     * a value other than the three handled ones passes an empty label.
     */
    private void onImport(DataMergeItemType dataMergeItemType) {
        ImportData importData = new ImportData(mContext);
        importData.setListener(this);
        String importSource = "";
        if (dataMergeItemType == DataMergeItemType.GLM_measure_and_document) {
            importSource = "GLM measure&document";
        }else if (dataMergeItemType == DataMergeItemType.GIS_measure_and_document) {
            importSource = "GIS measure&document";
        }else if (dataMergeItemType == DataMergeItemType.GLM_floor_plan) {
            importSource = "GLM floor plan";
        }
        importData.fetchOLDAppProjects(importSource);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before the dialog's content is set, so it comes
        // before the layout is returned.
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_dialog_import_data, container);

        importGLM = (RelativeLayout) view.findViewById(R.id.ll_import_glm);
        importGIS = (RelativeLayout)view.findViewById(R.id.ll_import_gis);
        importFloorPlan = (RelativeLayout)view.findViewById(R.id.ll_import_floor_plan);

        TextView glmDateTxtView = (TextView) view.findViewById(R.id.txt_glm_added_to_mm_date);
        TextView gisDateTxtView = (TextView) view.findViewById(R.id.txt_gis_added_to_mm_date);
        TextView fpDateTxtView = (TextView) view.findViewById(R.id.txt_fp_added_to_mm_date);
        CheckBox dontShowAgainCheckBox = (CheckBox)view.findViewById(R.id.checkboxDontShow);
        TextView importFromGlmTextView = (TextView)view.findViewById(R.id.txt_import_from_glm);
        TextView importFromGisTextView = (TextView)view.findViewById(R.id.txt_import_from_gis);
        TextView importFromFpTextView = (TextView)view.findViewById(R.id.txt_import_from_fp);

        // The shared import_data_from format takes the app name as its one argument, which gives
        // each row its own heading.
        importFromGlmTextView.setText(String.format(getString(R.string.import_data_from),getString(R.string.glm_app_name)));
        importFromGisTextView.setText(String.format(getString(R.string.import_data_from),getString(R.string.gis_app_name)));
        importFromFpTextView.setText(String.format(getString(R.string.import_data_from),getString(R.string.floorplan_app_name)));

        // Retaining the instance keeps its fields across a configuration change; because it is not
        // cancelable, only its own buttons or the resume check close it.
        setRetainInstance(true);
        setCancelable(false);
        // mContext is needed for the Session reads and the colors. If it is still null after the
        // fallback, the date rows and the checkbox keep their layout defaults.
        if (mContext == null) {
            mContext = ThermalApp.getActivity();
        }

        if (mContext != null) {
            long glmImportDate = Session.getSession().getGLMImportDate(mContext);
            long gisImportDate = Session.getSession().getGISImportDate(mContext);
            long fpImportDate = Session.getSession().getFloorPlanImportDate(mContext);
            long dontShowStatus = Session.getSession().getDontShowDialogStatus(mContext);

            java.util.Date date;
            // A stored date of 0 means never imported, so the never_added_in_app text is shown in
            // red. Any other value is read as epoch milliseconds, formatted by
            // JsonUtils.formatTimestamp and shown in green. The same rule repeats for the other
            // two sources.
            if (glmImportDate != 0) {
                date = new Date(glmImportDate);
                glmDateTxtView.setText(String.format(getString(R.string.added_in_app),getResources().getString(R.string.app_name), JsonUtils.formatTimestamp(date)));
                glmDateTxtView.setTextColor(ContextCompat.getColor(mContext, R.color.tm_measurement_list_green));
            } else {
                glmDateTxtView.setText(String.format(getString(R.string.never_added_in_app),getResources().getString(R.string.app_name)));
                glmDateTxtView.setTextColor(ContextCompat.getColor(mContext, R.color.tm_measurement_list_red));
            }

            if (gisImportDate != 0) {
                date = new Date(gisImportDate);
                gisDateTxtView.setText(String.format(getString(R.string.added_in_app),getResources().getString(R.string.app_name),JsonUtils.formatTimestamp(date)));
                gisDateTxtView.setTextColor(ContextCompat.getColor(mContext, R.color.tm_measurement_list_green));
            } else {
                gisDateTxtView.setText(String.format(getString(R.string.never_added_in_app),getResources().getString(R.string.app_name)));
                gisDateTxtView.setTextColor(ContextCompat.getColor(mContext, R.color.tm_measurement_list_red));
            }

            if (fpImportDate != 0) {
                date = new Date(fpImportDate);
                fpDateTxtView.setText(String.format(getString(R.string.added_in_app),getResources().getString(R.string.app_name), JsonUtils.formatTimestamp(date)));
                fpDateTxtView.setTextColor(ContextCompat.getColor(mContext, R.color.tm_measurement_list_green));
            } else {
                fpDateTxtView.setText(String.format(getString(R.string.never_added_in_app),getResources().getString(R.string.app_name)));
                fpDateTxtView.setTextColor(ContextCompat.getColor(mContext, R.color.tm_measurement_list_red));
            }

            // The don't-show status is stored as a timestamp, so any non-zero value means the box
            // is checked.
            boolean status = (dontShowStatus == 0)?false:true;
            // Seeded before the listener is attached, so setChecked here does not fire it and
            // later changes are compared against the saved state.
            chkBoxStatus = status;
            dontShowAgainCheckBox.setChecked(status);
        }

        dontShowAgainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only an unchecked-to-checked change opens the info message, and unchecking shows
                // nothing. A message still visible from before is dismissed first so that two are
                // not stacked.
                if (isChecked && chkBoxStatus != isChecked) {
                    if (importDataMessageFragment != null && importDataMessageFragment.isVisible()) {
                        importDataMessageFragment.dismiss();
                    }
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    importDataMessageFragment = ImportDataMessageDialogFragment.newInstance("",false);
                    importDataMessageFragment.show(ft,"import_dialog");
                }
                chkBoxStatus = isChecked;
                if (mContext != null) {
                    // Checking stores the current time in milliseconds and unchecking stores 0,
                    // which matches the non-zero test used when the dialog is built.
                    Session.getSession().setDontShowDialogStatus(mContext, isChecked ? new Date().getTime() : 0);
                }
            }
        });

        importGLM.setOnClickListener(this);
        importGIS.setOnClickListener(this);
        importFloorPlan.setOnClickListener(this);

        view.findViewById(R.id.button_cancel).setOnClickListener(this);

        // A transparent window background leaves only the inflated layout visible, without the
        // default dialog background.
        if(getDialog().getWindow() != null){
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // All rows start hidden on every resume and are shown again from the current install
        // state, so they follow packages installed or removed while the dialog was in the
        // background.
        importGLM.setVisibility(View.GONE);
        importFloorPlan.setVisibility(View.GONE);
        importGIS.setVisibility(View.GONE);
        Boolean isGISInstalled = DeviceUtils.isPackageInstalled("com.bosch.gis1000", getActivity());
        Boolean isGLMInstalled = DeviceUtils.isPackageInstalled("com.bosch.glm100C", getActivity());
        Boolean isFloorPlanInstalled = DeviceUtils.isPackageInstalled("com.bosch.floorplan", getActivity());
        if (isGLMInstalled) {
            importGLM.setVisibility(View.VISIBLE);
        }
        if (isGISInstalled){
            importGIS.setVisibility(View.VISIBLE);
        }
        // The floor-plan row needs both its package and a tablet, so the close test reads that
        // row's visibility to include the tablet check. With no row visible the dialog dismisses
        // itself without calling the listener.
        if (isFloorPlanInstalled && DeviceUtils.isTablet(mContext)){
            importFloorPlan.setVisibility(View.VISIBLE);
        }if (!isGLMInstalled && !isGISInstalled && importFloorPlan.getVisibility() != View.VISIBLE){
            dismiss();
        }
    }

    /**
     * This and the next two overrides pass ImportData events to the host listener unchanged and do
     * nothing when no listener is set.
     */
    @Override
    public void onStartImportData(){
        if (importDialogListener != null) {
            importDialogListener.onStartImport();
        }
    }

    @Override
    public void onDataImportSuccess(boolean isSuccess, String message) {
        if (importDialogListener != null) {
            importDialogListener.onImportSuccess(isSuccess, message);
        }
    }

    @Override
    public void onDataImportDismiss() {
        if (importDialogListener != null) {
            importDialogListener.onImportDialogDismiss();
        }
    }

    public ImportDataDialogListener getListener() {
        return importDialogListener;
    }

    /**
     * An import's callbacks reach the host only if a listener is set here by the time they arrive.
     */
    public void setListener(ImportDataDialogListener importDialogListener) {
        this.importDialogListener = importDialogListener;
    }
}
