/*
 * Shows a dialog that cannot be cancelled, with one switch for analytics consent and two buttons.
 * Both buttons close it and reopen the settings dialog. The save button first writes the switch
 * value to the Tealium consent manager under the "analytics" category and into the app settings;
 * the back button leaves both untouched. The switch is reset to off each time the view is built,
 * so saving without touching it records "notConsented".
 */
package com.bosch.ptmt.thermal.ui.fragment.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.TealiumHelper;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.ui.fragment.SettingsDialogFragment;

public class AnalyticsConsentDialogFragment extends DialogFragment implements View.OnClickListener {
    private Context mContext;
    private Switch consentSwitch;

    public static AnalyticsConsentDialogFragment newInstance(Context context) {
        AnalyticsConsentDialogFragment dialogFragment = new AnalyticsConsentDialogFragment();
        dialogFragment.mContext = context;
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        // Both branches rebuild SettingsDialogFragment with the export screen turned off and show
        // it tagged with its class name, so the user lands back on the main settings page
        // whichever button was pressed.
        switch (view.getId()) {
            case R.id.analytics_button_save:
                dismiss();
                saveConsentStatus();
                SettingsDialogFragment settingsDialogFragment = SettingsDialogFragment.newInstance(getActivity());
                final String TAG = SettingsDialogFragment.class.getName();
                settingsDialogFragment.setExportSettingsScreen(false);
                settingsDialogFragment.show(getFragmentManager(), TAG);

                break;
            case R.id.btn_back_export_settings_fragment:
                dismiss();
                SettingsDialogFragment settingsDialogFragment1 = SettingsDialogFragment.newInstance(getActivity());
                final String TAG1 = SettingsDialogFragment.class.getName();
                settingsDialogFragment1.setExportSettingsScreen(false);
                settingsDialogFragment1.show(getFragmentManager(), TAG1);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_dialog_data_tracking, container);
        // With cancelling disabled, the dialog can only be left through the two buttons, so every
        // exit goes through onClick and reopens settings.
        setCancelable(false);
        if (mContext == null) {
            mContext = ThermalApp.getActivity();
        }
        Button saveButton = (Button) view.findViewById(R.id.analytics_button_save);
        saveButton.setOnClickListener(this);
        TextView btn_cancel = (TextView) view.findViewById(R.id.btn_back_export_settings_fragment);
        btn_cancel.setOnClickListener(this);

        consentSwitch = (Switch) view.findViewById(R.id.switch_change_usage_data_settings);
        // The stored consent is not read back here, so the switch always opens unchecked.
        consentSwitch.setChecked(false);


        getDialog().getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return view;
    }

    private void saveConsentStatus() {
        // One switch value drives both stores: checked gives "consented" and true in the app
        // settings, and unchecked gives "notConsented" and false.
        TealiumHelper.getConsentManager().setUserConsentStatusWithCategories(consentSwitch.isChecked() ? "consented" : "notConsented", new String[]{"analytics"});
        ThermalApp.getSettingsManager(getActivity()).getAppSettings().setChangeUsageDatalabel(consentSwitch.isChecked());
    }
}
