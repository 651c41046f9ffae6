package com.bosch.ptmt.thermal.ui.activity;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.TealiumHelper;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;

/**
 * To change usage data collection settings.
 */
public class DataTrackingSettingsActivity extends AbstractBaseActivity implements DialogInterface {
	/**
	 * Switch to change usage data settings.
	 */
	private Switch consentSwitch;

	/**
	 * {@inheritDoc}
	 */
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
        setContentView(R.layout.activity_data_tracking_settings);

        // Ok button on tap
        ((Button) findViewById(R.id.data_tracking_ok)).setOnClickListener(this);

        // Instantiate the switch for change usage data settings.
        consentSwitch = (Switch) findViewById(R.id.switch_change_usage_data_settings);

        // The switch shows the stored usage data setting.
        consentSwitch.setChecked(ThermalApp.getSettingsManager(this).getAppSettings().isChangeUsageDatalabel());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActionBarItemClick(View sender) {
        switch (sender.getId()) {
            case R.id.img_back_btn:
                goBackToPreviousScreen();
                break;

            default:
                break;
        }
    }


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.data_tracking_ok:
				// OK stores the choice and sets consent for the "analytics" category to match it.
				ThermalApp.getSettingsManager(this).getAppSettings().setChangeUsageDatalabel(consentSwitch.isChecked());
				TealiumHelper.getConsentManager().setUserConsentStatusWithCategories(consentSwitch.isChecked() ? "consented" : "notConsented", new String[]{"analytics"});
				goBackToPreviousScreen();
				break;

			default:
				break;
		}
	}

    /**
     * Go back to the previous screen.
     */
    private void goBackToPreviousScreen() {
        // finish returns to whichever screen started this one. No result is set.
        finish();
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume, so the screen stays in portrait, either way up, whenever it is
		// visible.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	/**
	 * cancel and dismiss are empty only because DialogInterface requires them.
	 */
	@Override
	public void cancel() {

	}

	@Override
	public void dismiss() {

	}
}
