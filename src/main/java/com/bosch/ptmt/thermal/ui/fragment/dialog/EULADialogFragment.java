/*
 * Shows a non-cancelable dialog in which the user must tick both a license checkbox and a privacy
 * checkbox before the Agree button becomes usable, then reports the user's choices to an
 * EULADialogListener set through setListener. Each checkbox change is written to the Session
 * first, and the button state is then recomputed from the stored values, so the ticks are still
 * there when the dialog is shown again. onResume reloads both ticks from the Session and
 * recomputes the button, while link-like text views hand off to the listener or open a browser
 * intent.
 */
package com.bosch.ptmt.thermal.ui.fragment.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;

/**
 * This class is to show End User License Agreements when the App is launched for firsttime.
 */
public class EULADialogFragment extends CreateBaseDialogFragment implements View.OnClickListener{

	public static boolean eulaBottom;
	public static boolean privacyBottom;
	/**
	 * Stays null until setListener is called; every callback site checks it, so without a listener
	 * the dialog still dismisses on Agree but reports nothing.
	 */
	private EULADialogListener dialogListener;
	private Context mContext;
	private Button mBtnAgree;
	CheckBox chkBoxIAgreeEULA;
	CheckBox chkBoxPrivacy;
	int count = 0 ;
	int countPrivacy = 0;


	public interface EULADialogListener {
		void onOpenLicense();
		void onAgreeLicense();
		void onOpenPrivacy();
	}

	public static EULADialogFragment newInstance(Context context){
		EULADialogFragment fragment = new EULADialogFragment();
		fragment.mContext = context;
		return  fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btn_agree:
				// Dismisses before reporting agreement, so the listener runs after the dialog has
				// been asked to close.
				this.dismiss();
				if(dialogListener != null){
					dialogListener.onAgreeLicense();
				}
				break;
			case R.id.img_info:
				if(dialogListener != null){
					dialogListener.onOpenLicense();
				}
				break;

			// Opens the URL held in the string resource with ACTION_VIEW; onCreateView sets this
			// view and the FOSS view to GONE, so these two branches run only if the views are made
			// visible again.
			case R.id.textView_android_terms:
				Intent intent_android_terms = new Intent(Intent.ACTION_VIEW,
						Uri.parse(getActivity().getResources().getString(R.string.android_terms_conditions)));
				startActivity(intent_android_terms);
				break;

			case R.id.textView_foss:
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(getActivity().getResources().getString(R.string.foss_android_na)));
				startActivity(intent);
				break;
			// The view with the terms-conditions id carries the privacy-policy text set in
			// onCreateView, so it asks the listener to open privacy; textView_privacy_policy
			// likewise carries the EULA text and opens the license.
			case R.id.textView_terms_conditions:
				onOpenPrivacyClicked();
				break;
			case R.id.txtAgree:
				chkBoxIAgreeEULA.setChecked(!chkBoxIAgreeEULA.isChecked());
				break;
			case R.id.textView_privacy_policy:
				onOpenLicenseClicked();
				break;
			case R.id.txtPrivacy:
				chkBoxPrivacy.setChecked(!chkBoxPrivacy.isChecked());
				break;
			// Any other view that routes its clicks here closes the dialog without a callback.
			default:
				this.dismiss();
				break;
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View rootView = inflater.inflate(R.layout.new_eula_poup_fragment, container);

		mBtnAgree = rootView.findViewById(R.id.btn_agree);
		chkBoxIAgreeEULA = rootView.findViewById(R.id.checkBox_terms_conditions);
		chkBoxPrivacy = rootView.findViewById(R.id.checkBox_privacy_policy);
		TextView txtLicenceAgree = rootView.findViewById(R.id.txtLicenceAgree);
		TextView txtPrivacyAgree = rootView.findViewById(R.id.txtPrivacyAgree);

		TextView termsConditions = rootView.findViewById(R.id.textView_terms_conditions);
		termsConditions.setOnClickListener(this);

		TextView privacyPolicy = rootView.findViewById(R.id.textView_privacy_policy);
		privacyPolicy.setOnClickListener(this);

		TextView about_mtt = rootView.findViewById(R.id.text_msg);

		TextView txtFoss = rootView.findViewById(R.id.textView_foss);
		TextView txtAndroidTerms = rootView.findViewById(R.id.textView_android_terms);
		txtAndroidTerms.setOnClickListener(this);
		txtFoss.setOnClickListener(this);

		//Set texts
		about_mtt.setText(getActivity().getResources().getString(R.string.license_agreement_msg));
		txtPrivacyAgree.setText(getActivity().getResources().getString(R.string.agree_to_license_agreement));
		termsConditions.setText(getActivity().getResources().getString(R.string.show_privacy_policy));
		txtLicenceAgree.setText(getActivity().getResources().getString(R.string.accept_privacy_msg));
		privacyPolicy.setText(getActivity().getResources().getString(R.string.show_thermal_eula));
		txtFoss.setVisibility(View.GONE);
		txtAndroidTerms.setVisibility(View.GONE);

		setRetainInstance(true);
		setCancelable(false);

		// Fallback for a fragment that was built without newInstance and so has no context set.
		if (mContext == null) {
			mContext = ThermalApp.getActivity();
		}

		// Only the EULA tick is restored here, and the checkbox listeners are not attached yet, so
		// nothing is written back to the Session; the button starts out following the EULA tick
		// alone until onResume recomputes it from both ticks.
		boolean isChecked = Session.getSession().getEULACheckBoxStatus(getActivity());
		chkBoxIAgreeEULA.setChecked(isChecked);

		mBtnAgree.setEnabled(isChecked);
		mBtnAgree.setAlpha(isChecked ? 1.0f : 0.75f);

		// Tapping either agreement text toggles its checkbox, which then fires the change listener
		// attached below.
		txtPrivacyAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chkBoxPrivacy.setChecked(!chkBoxPrivacy.isChecked());
			}
		});

		txtLicenceAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chkBoxIAgreeEULA.setChecked(!chkBoxIAgreeEULA.isChecked());
			}
		});

		chkBoxIAgreeEULA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				enableDisableEulaCheckbox(isChecked);
			}
		});

		chkBoxPrivacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				enableDisablePrivacyCheckbox(isChecked);
			}
		});

		mBtnAgree.setOnClickListener(this);

		if (getDialog().getWindow() != null) {
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		return rootView;
	}

	/**
	 * Stores the new privacy tick before recomputing, so the Agree button reads a Session that
	 * already holds it.
	 */
	private void enableDisablePrivacyCheckbox(boolean status) {
		Session.getSession().setPrivacyCheckBoxStatus(getActivity(), status);
		enableDisableAgreeButton(false,status);
	}

	private void enableDisableEulaCheckbox(boolean status) {
		Session.getSession().setEULACheckBoxStatus(getActivity(), status);
		enableDisableAgreeButton(status, false);
	}


	public EULADialogListener getListener() {
		return this.dialogListener;
	}

	public void setListener(EULADialogListener listener) {
		this.dialogListener = listener;
	}

	/**
	 * To enable and disable the Agree button.
	 */
	private void enableDisableAgreeButton(boolean isEnabled) {
		mBtnAgree.setEnabled(isEnabled);
		mBtnAgree.setAlpha( isEnabled? 1.0f: 0.75f);
	}

	/**
	 * Enables Agree only when both stored ticks are true: with isEula true it returns the stored
	 * privacy tick, with isPrivacy true the stored EULA tick, otherwise false. Example: the EULA
	 * is stored as true and privacy has just been unchecked, so isEula=false and isPrivacy=false,
	 * and the button is disabled at alpha 0.25.
	 */
	private void enableDisableAgreeButton(boolean isEula, boolean isPrivacy) {
		boolean isEnabled = isEula ? Session.getSession().getPrivacyCheckBoxStatus(getActivity()) :
				isPrivacy ? Session.getSession().getEULACheckBoxStatus(getActivity()) : false;
		mBtnAgree.setEnabled(isEnabled);
		mBtnAgree.setAlpha( isEnabled? 1.0f: 0.25f);
	}

	/**
	 * To handle the onclick of License agreement
	 */
	private void onOpenLicenseClicked() {
		if(dialogListener != null) {
			dialogListener.onOpenLicense();
		}
	}

	/**
	 * To handle the onclick privacy
	 */
	private void onOpenPrivacyClicked() {
		if(dialogListener != null) {
			dialogListener.onOpenPrivacy();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// setChecked fires the change listeners only when the state actually differs, and they
		// write the same value back to the Session; the final call then sets the button from both
		// ticks, since a false isChecke always yields false.
		boolean isChecke = Session.getSession().getEULACheckBoxStatus(getActivity());
		chkBoxIAgreeEULA.setChecked(isChecke);

		boolean isPrivacy = Session.getSession().getPrivacyCheckBoxStatus(getActivity());
		chkBoxPrivacy.setChecked(isPrivacy);

		enableDisableAgreeButton(isChecke, isPrivacy);
	}

}
