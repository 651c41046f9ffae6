package com.bosch.ptmt.thermal.ui.fragment.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.crosshair.CrossHairModel;

import java.util.ArrayList;

/**
 * This is to show Long tap options on the cross hair.
 */
public class CrossHairOptionsChooserFragment extends DialogFragment implements
		AdapterView.OnItemClickListener{

	// Which cross hair has been clicked...
	private String mSelectedCrossHairID;

	// In which Thermo measurement, the selected cross hair is...
	private String mThermoMeasurementID;
	/**
	 * Shared by every instance and rebuilt by each newInstance call. The order sets the click
	 * positions: index 0 is Edit and index 1 is Move.
	 */
	private static ArrayList<String> itemsList;

	private ListView mylist;

	public interface CrossHairOptionSelection {
		/**
		 * This method is called when user selected Move Selected option from cross hair menu
		 * @param mSelectedCrossHairID ID of the selected cross hair.
		 * @param mThermoMeasurementID ID of the Thermo Measurement.
		 * @param selectedCrossHairModel Selected CrossHair Model
		 */
		void onCrossHairLongTapOptionMovable(String mSelectedCrossHairID
				, String mThermoMeasurementID
				, CrossHairModel selectedCrossHairModel);

		/**
		 * This method is called when user selected Edit option from cross hair menu
		 * @param mSelectedCrossHairID ID of the selected cross hair.
		 * @param mThermoMeasurementID ID of the Thermo Measurement.
		 * @param selectedCrossHairModel Selected CrossHair Model
		 */
		void onCrossHairLongTapOptionEditCrosshair(String mSelectedCrossHairID
				, String mThermoMeasurementID
				, CrossHairModel selectedCrossHairModel);
	}

	private CrossHairOptionSelection listener;

	public CrossHairOptionSelection getListner() {
		return this.listener;
	}

	public void setCrossHairOptionListner(CrossHairOptionSelection listener) {
		this.listener = listener;
	}

	private CrossHairModel selectedCrossHair;

	/**
	 * The crosshair and measurement IDs come from the "crosshair_id" and "measurementid"
	 * arguments. The model comes from setSelectedCrossHair. The caller must supply both before the
	 * user taps an option.
	 */
	public static CrossHairOptionsChooserFragment newInstance(Context context) {
		itemsList = new ArrayList<>();

		itemsList.add(context.getString(R.string.edit));
		itemsList.add(context.getString(R.string.move_background));

		return new CrossHairOptionsChooserFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container
			, Bundle savedInstanceState) {

		// Without arguments both IDs stay null and are passed to the listener as null.
		Bundle args = getArguments();
		if (args != null) {
			mSelectedCrossHairID = args.getString("crosshair_id");
			mThermoMeasurementID = args.getString("measurementid");
		}
		View fragment = inflater.inflate(R.layout.fragment_thermo_option_chooser, container, false);

		mylist = fragment.findViewById(R.id.thermo_option_list_view);
		mylist.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, itemsList));
		mylist.setOnItemClickListener(this);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getDialog().getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
		getDialog().setCancelable(true);
		// Keeps the listener, the IDs and the selected model across configuration changes, because
		// none of them is saved to a Bundle.
		setRetainInstance(true);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * The dialog closes first, then the choice is reported. Positions match the order in
	 * newInstance: 0 edits, 1 moves.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
		dismiss();
		if(position <= itemsList.size()) {

			onClose();
			// Call the listener.
			if (listener != null) {
				if (position == 0) {
					if (listener != null) {
						listener.onCrossHairLongTapOptionEditCrosshair(mSelectedCrossHairID
								, mThermoMeasurementID, getSelectedCrossHair());
					}
				}

				if (position == 1) {
					if (listener != null) {
						listener.onCrossHairLongTapOptionMovable(mSelectedCrossHairID
								, mThermoMeasurementID,getSelectedCrossHair());
					}
				}
			}
		}

	}


	private void onClose() {
		dismiss();
	}

	/**
	 * Passes the dismiss on to the host activity, but only if it implements
	 * DialogInterface.OnDismissListener.
	 */
	@Override
	public void onDismiss(final DialogInterface dialog) {
		Activity activity = getActivity();
		if (activity instanceof DialogInterface.OnDismissListener) {
			((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
		}
		onClose();
	}

	private CrossHairModel getSelectedCrossHair() {
		return selectedCrossHair;
	}

	public void setSelectedCrossHair(CrossHairModel selectedCrossHair) {
		this.selectedCrossHair = selectedCrossHair;
	}


}
