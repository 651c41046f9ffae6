/*
 * Shows a non-cancelable message dialog whose text is either a success notice naming the source
 * app or a warning listing which of three related apps are installed. The app name and the message
 * kind come from newInstance, are kept in the fragment arguments and are read back in onCreate, so
 * a recreated fragment shows the same message. Pressing OK notifies the optional listener and then
 * dismisses.
 */
package com.bosch.ptmt.thermal.ui.fragment.dialog;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

/**
 * This class is to show the result of a data import, or a warning listing the installed apps.
 */
public class ImportDataMessageDialogFragment extends CreateBaseDialogFragment implements Button.OnClickListener {

	private ImportMessageDialogListener importDialogListener;
	private static final String ARG_APP_NAME = "app_name";
	private static final String ARG_IS_SUCCESS_MSG = "is_success_msg";
	/**
	 * Set through newInstance and also kept in arguments, from which onCreate restores them.
	 */
	private boolean mIsSuccessMsg;

	public interface ImportMessageDialogListener {
		void onImportMessageDialogDismiss();
	}
	private String mAppName ;

	public static ImportDataMessageDialogFragment newInstance(String appName, boolean isSuccessMsg){
		ImportDataMessageDialogFragment fragment = new ImportDataMessageDialogFragment();
		fragment.mAppName = appName;
		fragment.mIsSuccessMsg = isSuccessMsg;
		Bundle args = new Bundle();
		args.putString(ARG_APP_NAME, appName);
		args.putBoolean(ARG_IS_SUCCESS_MSG, isSuccessMsg);
		fragment.setArguments(args);
		return  fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the fields set directly in newInstance with the argument values; when there are
		// no arguments, the fields keep whatever they already hold.
		Bundle args = getArguments();
		if (args != null) {
			mAppName = args.getString(ARG_APP_NAME);
			mIsSuccessMsg = args.getBoolean(ARG_IS_SUCCESS_MSG);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Loads the medium-weight font from the assets into mFont_boschsans_regular and applies it
		// to the message text.
		mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View rootView = inflater.inflate(R.layout.fragment_dialog_import_message, container);
		headerTitle = rootView.findViewById(R.id.import_msg);
		headerTitle.setTypeface(mFont_boschsans_regular);

		setRetainInstance(true);
		setCancelable(false);

		if(mIsSuccessMsg){
			// The app name fills two placeholders in the success format string.
			headerTitle.setText(String.format(getString(R.string.data_transfer_successful_msg),mAppName,mAppName));
		} else {
			Boolean isGLMInstalled = DeviceUtils.isPackageInstalled("com.bosch.glm100C", getActivity());
			Boolean isGISInstalled = DeviceUtils.isPackageInstalled("com.bosch.gis1000", getActivity());
			Boolean isFloorPlanInstalled = DeviceUtils.isPackageInstalled("com.bosch.floorplan", getActivity());

			// Builds the installed-app list in a fixed order and puts " ," before every name but
			// the first; with only the first and third packages installed the result is "GLM
			// measure&document ,GIS measure&document", and with none it stays empty.
			String appNames = "";
			if(isGLMInstalled){
				appNames = appNames.concat("GLM measure&document");
			}

			if(isFloorPlanInstalled) {
				if (!appNames.equals("")) {
					appNames = appNames.concat(" ,");
				}
				appNames = appNames.concat("GLM floor plan");
			}

			if(isGISInstalled){
				if(!appNames.equals("")) {
					appNames = appNames.concat(" ,");
				}
				appNames = appNames.concat("GIS measure&document");
			}

			headerTitle.setText(String.format(getString(R.string.app_removal_warning_msg),appNames));
		}

		Button okButton = rootView.findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		return rootView;
	}

	@Override
	public void onClick(View v) {
		// Only the OK button notifies the listener, but the dialog dismisses after any click
		// routed here.
		switch (v.getId()) {
			case R.id.btn_ok:
				if(importDialogListener != null) {
					importDialogListener.onImportMessageDialogDismiss();
				}
				break;
		}
		this.dismiss();
	}

	public ImportMessageDialogListener getListener() {
		return this.importDialogListener;
	}

	public void setListener(ImportMessageDialogListener listener) {
		this.importDialogListener = listener;
	}

	/**
	 * Writes nothing to outState. The dialog's state lives in the retained instance and its arguments.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

	}
}
