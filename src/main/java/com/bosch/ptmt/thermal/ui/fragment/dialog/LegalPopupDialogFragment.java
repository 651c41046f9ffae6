/*
 * Shows a non-cancelable consent dialog with one switch and a save button. Saving dismisses the
 * dialog and tells the optional listener yes or no according to the switch, while any other click
 * routed to onClick only dismisses.
 */
package com.bosch.ptmt.thermal.ui.fragment.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Switch;

/**
 * This class is to show analytics popup.
 */
import com.bosch.ptmt.thermal.R;

public class LegalPopupDialogFragment extends CreateBaseDialogFragment implements Button.OnClickListener{

	private LegalPopupDialogListener legalPopupDialogListener;
	private Context mContext;
	private Switch consentSwitch;

	public interface LegalPopupDialogListener {
		void onYesButtonClicked();
		void onNoButtonClicked();
	}

	public static LegalPopupDialogFragment newInstance(Context context){
		LegalPopupDialogFragment fragment = new LegalPopupDialogFragment();
		fragment.mContext = context;
		return  fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onClick(View v) {
		// Both branches dismiss first; the switch is read afterwards, so consentSwitch must
		// already have been found in onCreateView.
		if (v.getId() != R.id.analytics_button_save) {
			this.dismiss();
		} else {
			this.dismiss();
			// The consent switch decides which answer is reported
			if (null != legalPopupDialogListener) {
				if (consentSwitch.isChecked()) {
					legalPopupDialogListener.onYesButtonClicked();
				} else {
					legalPopupDialogListener.onNoButtonClicked();
				}
			}
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View rootView = inflater.inflate(R.layout.fragment_dialog_legal_popup, container);

		setRetainInstance(true);
		// Back presses and outside taps no longer close the dialog, which leaves the save button
		// to close it.
		setCancelable(false);

		Button button = rootView.findViewById(R.id.analytics_button_save);
		button.setOnClickListener(this);

		consentSwitch = rootView.findViewById(R.id.dialog_analytics_switch);

		if (getDialog().getWindow() != null) {
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		}
		return rootView;
	}


	public LegalPopupDialogListener getListener() {
		return this.legalPopupDialogListener;
	}

	public void setListener(LegalPopupDialogListener listener) {
		this.legalPopupDialogListener = listener;
	}
}
