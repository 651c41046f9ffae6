/*
 * Builds a list dialog of measurement-assignment choices and reports the tapped choice to a
 * MeasurementOptionSelection listener. Callers must call newInstance(context) first, because it
 * stores the context that init and onItemClick use to resolve option labels. They must then call
 * init(...) before the view is created, because onCreateView hands the list that init builds
 * straight to the adapter. The listener is attached through setMeasurementAssignmentOptionListner.
 * Both the context and the item list are static, so every instance of this class shares them, and
 * the latest call to newInstance or init wins.
 */
package com.bosch.ptmt.thermal.ui.fragment.dialog;

import android.app.Dialog;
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

import java.util.ArrayList;

public class MeasurementAssignmentOptionChooserFragment extends DialogFragment implements android.widget.AdapterView.OnItemClickListener
{

    private ListView                            mylist;
    private MeasurementOptionSelection          listener;
    /**
     * Shared by all instances and replaced on each newInstance call; init and onItemClick read it
     * to look up the localized option labels.
     */
    private static Context                      mContext;
    /**
     * Rebuilt by init; its order is the on-screen order, so list position N is element N.
     */
    private static ArrayList<String>            itemsList;

    public MeasurementOptionSelection getListner() {
        return listener;
    }

    public void setMeasurementAssignmentOptionListner(MeasurementOptionSelection listener)
    {
        this.listener = listener;
    }

    /**
     * Returns a fresh fragment with no arguments; the only setup done here is storing the context
     * statically.
     */
    public static MeasurementAssignmentOptionChooserFragment newInstance(Context context)
    {
        mContext = context;
        return new MeasurementAssignmentOptionChooserFragment();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * Optional entries are added first, in a fixed order, and only when their flag is true;
     * "create" and "dismiss" are appended every time. For example, init(false, true, false) gives
     * [assign free, create, dismiss], so position 1 is "create".
     */
    public void init(boolean isOverrideOptionAvailable, boolean isAssignFreeOptionAvailable, boolean isChooseOptionAvailable)
    {
        itemsList = new ArrayList<>();

        if(isOverrideOptionAvailable)
            itemsList.add(mContext.getString(R.string.option_override_selected_measurement));

        if(isAssignFreeOptionAvailable)
            itemsList.add(mContext.getString(R.string.option_assign_free_point));

        if(isChooseOptionAvailable)
            itemsList.add(mContext.getString(R.string.option_choose_measurement_point));

        itemsList.add(mContext.getString(R.string.option_create_measurement_point));
        itemsList.add(mContext.getString(R.string.option_dismiss));
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        View view = layoutInflater.inflate(R.layout.fragment_thermo_option_chooser, viewGroup, false);
        mylist = (ListView) view.findViewById(R.id.thermo_option_list_view);
        // itemsList must already be built by init, since the adapter is given the list as is.
        mylist.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, itemsList));
        mylist.setOnItemClickListener(this);

        // The dialog has no title and a full-screen window with the dialogAnimation style; because
        // it is cancelable, the back key can close it.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
        getDialog().setCancelable(true);

        // Keeps this fragment instance across activity recreation, so the listener reference set
        // by the caller is not lost.
        setRetainInstance(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The dialog is dismissed before any callback runs, so a listener that opens another
        // screen does so after this one has been asked to close.
        this.dismiss();

        if(position <= itemsList.size())
        {
            // Close the container
            onClose();

            // Notify the listener about the chosen option
            if (listener != null)
            {
                // The choice is resolved by comparing label text rather than position, so the
                // mapping stays correct whichever optional entries init included. With [assign
                // free, create, dismiss], position 1 matches the create label and fires
                // onCreateNewMeasurementPoint. If no listener is set, the dialog just closes and
                // the choice is dropped.
                String item = itemsList.get(position);
                if(item.equals(mContext.getString(R.string.option_override_selected_measurement)))
                    listener.onOverrideSelectedMeasurementPoint();
                else if(item.equals(mContext.getString(R.string.option_assign_free_point)))
                    listener.onAssignToNextFreeMeasurementPoint();
                else if(item.equals(mContext.getString(R.string.option_choose_measurement_point)))
                    listener.onChooseMeasurementPoint();
                else if(item.equals(mContext.getString(R.string.option_create_measurement_point)))
                    listener.onCreateNewMeasurementPoint();
                else
                    listener.onDismiss();
            }
        }
    }   //end onItemCilck()

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    /**
     * Dismisses only while a dialog object exists, so calling this with no dialog does nothing.
     */
    private void onClose()
    {
        Dialog dialog = getDialog();

        if (dialog != null)
        {
            this.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Closing through cancel or back routes through onClose instead of the base
        // implementation.
        onClose();
    }

    //Option selection Interface
    public interface MeasurementOptionSelection
    {
        public void onOverrideSelectedMeasurementPoint();

        public void onAssignToNextFreeMeasurementPoint();

        public void onCreateNewMeasurementPoint();

        public void onChooseMeasurementPoint();

        /**
         * Fired for the dismiss entry and for any label that matches none of the other four
         * options.
         */
        public void onDismiss();
    }

}
