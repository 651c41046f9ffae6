/*
 * Shows a splash layout, then opens MainActivity after three seconds unless back was pressed.
 * onCreate locks orientation and reads the LAUNCH_FROM_OLD_APP extra. onStart schedules the
 * delayed launch once, and startMainActivity forwards that flag with FIRST_TIME and closes the
 * splash.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

public class SplashScreenActivity extends FragmentActivity {

	/**
	 * Checked by the delayed runnable, so pressing back cancels the pending launch of the main
	 * screen.
	 */
	private boolean mIsBackButtonPressed = false;
	private boolean mIsFromOldApp = false;
	/**
	 * Keeps the launch from being scheduled again when onStart runs more than once.
	 */
	private boolean mIsLaunchScheduled = false;

	private void nextFragmentDelayed(int ms){
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!mIsBackButtonPressed) {
					startMainActivity();
				}
			}
		}, ms);
	}

	@Override
	public void onBackPressed() {
		mIsBackButtonPressed = true;

		super.onBackPressed();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Follows the sensor within the current orientation, then forces portrait on phones. This
		// is set before super.onCreate.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		if (!DeviceUtils.isTablet(SplashScreenActivity.this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(savedInstanceState);

		// Check if launched from the old app
		final Intent i = getIntent();

		if (i != null) {
			// Defaults to false when the extra is missing.
			mIsFromOldApp = i.getBooleanExtra("LAUNCH_FROM_OLD_APP", false);
		}

		// Must come before setContentView, since window features cannot be requested after content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_updated_splash);

		TextView txtConnect = (TextView) findViewById(R.id.txtConnect);
		ImageView imgWorld = (ImageView) findViewById(R.id.imgWorld);

		// The connect text is always hidden
		txtConnect.setVisibility(View.GONE);


	}

	@Override
	protected void onStart() {

		// Schedule the main screen
		if (!mIsLaunchScheduled) {
			mIsLaunchScheduled = true;
			nextFragmentDelayed(3000);
		}
		super.onStart();
	}

	private void startMainActivity(){
		final Intent mainIntent = new Intent(this, MainActivity.class);
		// Clears activities above an existing MainActivity instance in the task.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainIntent.putExtra("FIRST_TIME", true);
		mainIntent.putExtra("LAUNCH_FROM_OLD_APP", mIsFromOldApp);
		startActivity(mainIntent);
		// Finishing means back from the main screen does not return to the splash.
		finish();
	}


}
