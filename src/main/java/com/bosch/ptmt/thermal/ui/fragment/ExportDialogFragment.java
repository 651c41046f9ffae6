/*
 * Drives the PDF export options dialog. It fills a unit spinner and a decimal-places spinner,
 * loads the saved export settings into them and the checkboxes, and hides option rows depending on
 * which export kind was flagged before the view is built. The caller sets the export-kind flags,
 * the exporter and the dismiss listener through the setters, then shows the dialog. Pressing
 * export writes the widget state back into the shared ExportSettings, persists it, hands the
 * settings to the exporter and dismisses. Pressing cancel only notifies the listener and
 * dismisses.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.Unit;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.pdf.IPdfExporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExportDialogFragment extends AbstractDialogFragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private static final String KEY_TITLE = "title";
    /**
     * Static, so it is shared by every instance: the title passed to the most recent newInstance
     * call decides whether restore applies the quick-sketch layout, even for an instance created
     * earlier.
     */
    private static String EXPORT_KEY_TITLE = "";
    private Spinner spinnerUnit;
    private Spinner spinnerDecimals;
    /**
     * Built in onCreated from Unit.values; restore and onItemSelected use it to map between units
     * and spinner positions, so it must exist before either of them runs.
     */
    private ArrayAdapter<Unit> unitsAdapter;
    /**
     * Cached by getExportSettings on first use; store mutates this same object before it is
     * persisted and passed to the exporter.
     */
    private ExportSettings expSettings;
    private boolean isWallExport;
    private boolean isPictureExport;
    private boolean isThermoExport;
    private IPdfExporter pdfExporter;
    private onPDFDismissListner pdfListner;
    private TableRow txt_walls;
    private TableRow tblerow;

    /**
     * Create a new instance of ExportDialogFragment
     *
     * @param context The application context used to retrieve
     *                the resources from
     * @param title   title deciding which export options are shown
     * @return A new instance of the fragment
     */
    public static ExportDialogFragment newInstance(Context context, String title) {

        // The context is used only to look up the dialog title; the layout id under "content" is
        // read back by the base dialog class.
        final ExportDialogFragment frag = new ExportDialogFragment();

        Bundle args = new Bundle();

        // The stored title is always the generic export string; the caller's title goes only into
        // the static field below.
        args.putString(KEY_TITLE, context.getString(R.string.export));
        args.putInt("content", R.layout.fragment_dialog_export);


        frag.setArguments(args);
        EXPORT_KEY_TITLE = title;
        return frag;
    }

    private boolean isWallExport() {
        return isWallExport;
    }

    /**
     * Sets the boolean to wallexport if wall exports are there
     */
    public void setWallExport(boolean isWallExport) {
        this.isWallExport = isWallExport;
    }

    public boolean isPictureExport() {
        return isPictureExport;
    }

    public void setPictureExport(boolean isPictureExport) {
        this.isPictureExport = isPictureExport;
    }

    public boolean isThermoExport() {
        return isThermoExport;
    }

    public void setThermoExport(boolean isThermoExport) {
        this.isThermoExport = isThermoExport;
    }

    public void setAreaCalculatorExport(boolean areaCalculatorExport) {

    }

    @Override
    public void onClick(View v) {
        // Both buttons notify the listener with false and then dismiss. On export, store must run
        // before export so the exporter receives the values currently shown in the widgets.
        switch (v.getId()) {
            case R.id.button_cancel:
                if (pdfListner != null) {
                    pdfListner.onDialogDismiss(false);
                }
                dismiss();
                break;
            case R.id.button_export_pdf:
                store();
                export();
                if (pdfListner != null) {
                    pdfListner.onDialogDismiss(false);
                }
                dismiss();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only a change of unit is handled. The decimals spinner is rebuilt for the new unit's
        // maximum, and the previous choice is kept where it still fits.
        if (parent == spinnerUnit) {
            Unit selectedUnit = unitsAdapter.getItem(position);
            int selected = spinnerDecimals.getSelectedItemPosition();
            int oldPosition = selected;
            // Example: with "3" selected and a new unit that allows at most 2 places, min(2, 3) =
            // 2, so the new list is "0","1","2" and "2" gets selected.
            int newPosition = Math.min(selectedUnit.getMaxDecimalPlaces(), oldPosition);
            spinnerDecimals.setAdapter(getDecimalsAdapter(selectedUnit.getMaxDecimalPlaces()));
            spinnerDecimals.setSelection(newPosition);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    /**
     * Export to pdf call from onclick of export pdf button
     */
    private void export() {
        // Does nothing when no exporter was set; the settings passed here are the cached object
        // that store has just updated.
        if (getPdfExporter() != null) {
            getPdfExporter().exportPdf(getExportSettings());
        }
    }

    /**
     * Returns false when the id does not resolve to a CheckBox, so a missing or different view
     * reads as unchecked.
     */
    private boolean getChecked(int id) {
        View view = findViewById(id);
        if (view instanceof CheckBox) {
            return ((CheckBox) view).isChecked();
        }
        return false;
    }

    private boolean checkCheckedStatus(int id) {
        View view = findViewById(id);

        if (view instanceof CheckBox) {
            return ((CheckBox) view).isChecked();
        }

        return false;
    }

    /**
     * Lists the integers 0 to maxDecimals in order, so a spinner position is exactly the number of
     * decimal places (max 3 gives 4 entries, "0" to "3"). store depends on this match.
     */
    private SpinnerAdapter getDecimalsAdapter(int maxDecimals) {
        List<String> decimals = new ArrayList<>();
        for (int i = 0; i <= maxDecimals; i++) {
            decimals.add(String.valueOf(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item, decimals);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Gets the export settings
     */
    private ExportSettings getExportSettings() {
        // Lazily fetches the settings from the app's settings manager. It returns null while
        // nothing is cached and the fragment has no activity, and callers skip their work in that
        // case.
        if (expSettings == null && getActivity() != null) {
            expSettings = ThermalApp.getSettingsManager(getActivity())
                    .getExportSettings();
        }
        return expSettings;
    }

    /**
     * Copies the saved export settings into the widgets. It needs unitsAdapter and the spinners,
     * so it runs only at the end of onCreated.
     */
    private void restore() {
        ExportSettings exportSettings = getExportSettings();
        if (exportSettings != null) {
            AppSettings appSettings = ThermalApp.getSettingsManager(getActivity()).getAppSettings();

            Unit unit = null;
            // Export settings that were changed before win; otherwise the unit, and below the
            // decimal places, come from the general app settings.
            if (exportSettings.isSettingsModified()) {
                unit = exportSettings.getUnit();
            } else {
                unit = appSettings.getUnit();
            }
            if (unit != null) {
                // getPosition gives -1 for a unit not in the adapter, and then the spinner keeps
                // its current selection.
                int position = unitsAdapter.getPosition(unit);
                if (position > -1) {
                    spinnerUnit.setSelection(position);
                }
            }


            // The saved decimal count is capped at 4, so a stored 6 selects position 4, which is
            // the entry "4".
            int decimalPlaces = exportSettings.isSettingsModified()
                    ? Math.min(4, exportSettings.getDecimalPlaces()) : Math
                    .min(4, appSettings.getDecimalPlaces());
            spinnerDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
            spinnerDecimals.setSelection(decimalPlaces);


            setChecked(R.id.check_angles, exportSettings.isExportAngles());
            setChecked(R.id.check_areas, exportSettings.isExportAreas());
            setChecked(R.id.check_notes, exportSettings.isExportNotes());
            setChecked(R.id.check_self_measured, exportSettings.isExportOnlySelfMeasured());
            setChecked(R.id.check_pictures, exportSettings.isExportPictures());
            setChecked(R.id.check_to_dos, exportSettings.isExportTodos());
            setChecked(R.id.check_walls_with_objects, exportSettings.isExportWallsWithObjects());
            // In the quick-sketch case the pictures, angles, areas and walls-with-objects boxes
            // are hidden and disabled, and both wall rows are removed from the layout.
            if (getString(R.string.quick_sketch_export).equals(EXPORT_KEY_TITLE)) {
                setdisable(R.id.check_pictures, false);
                setdisable(R.id.check_angles, exportSettings.isExportAngles());
                setdisable(R.id.check_areas, exportSettings.isExportAreas());
                setdisable(R.id.check_walls_with_objects, false);
                txt_walls.setVisibility(View.GONE);
                tblerow.setVisibility(View.GONE);
            }

        }
    }

    private void setChecked(int id, boolean checked) {
        View view = findViewById(id);
        if (view instanceof CheckBox) {
            ((CheckBox) view).setChecked(checked);
        }
    }

    /**
     * Hides the view and turns it off when the id resolves to a CheckBox; it never changes the
     * checked state.
     */
    private void setdisable(int id, boolean checked) {
        View view = findViewById(id);
        if (view instanceof CheckBox) {
            view.setVisibility(View.GONE);
            view.setEnabled(false);

        }
    }

    /**
     * Reads every checkbox and both spinners into the shared ExportSettings and then persists it.
     * A box that cannot be found is stored as false.
     */
    public void store() {
        ExportSettings exportSettings = getExportSettings();
        if (exportSettings != null) {
            exportSettings.setExportNotes(getChecked(R.id.check_notes));
            exportSettings.setExportAngles(getChecked(R.id.check_angles));
            exportSettings.setExportAreas(getChecked(R.id.check_areas));
            exportSettings.setExportPictures(getChecked(R.id.check_pictures));
            exportSettings.setExportOnlySelfMeasured(getChecked(R.id.check_self_measured));
            exportSettings.setExportTodos(getChecked(R.id.check_to_dos));
            exportSettings.setExportWallsWithObjects(getChecked(R.id.check_walls_with_objects));

            // A position of -1 means nothing is selected, and then the old decimal count is kept.
            // Otherwise the position is stored directly as the decimal count.
            int selected = spinnerDecimals.getSelectedItemPosition();
            if (selected >= 0) {
                exportSettings.setDecimalPlaces(selected);
            }
            Unit selectedItem = (Unit) spinnerUnit.getSelectedItem();
            if (selectedItem != null) {
                exportSettings.setUnit(selectedItem);
            }

            // store to disk
            exportSettings.store();
        }
    }

    @Override
    void onCreated() {
        // Called by the base class once the content view exists; it wires the buttons, the unit
        // listener and the rows that later code hides or shows.
        findViewById(R.id.button_export_pdf).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);
        spinnerUnit = (Spinner) findViewById(R.id.spinner_unit);
        spinnerUnit.setOnItemSelectedListener(this);
        spinnerDecimals = (Spinner) findViewById(R.id.spinner_decimal);

        txt_walls = (TableRow) findViewById(R.id.txt_walls);
        tblerow = (TableRow) findViewById(R.id.tblerow);

        CheckBox check_areas = (CheckBox) findViewById(R.id.check_areas);
        CheckBox check_angles = (CheckBox) findViewById(R.id.check_angles);
        CheckBox check_self_measured = (CheckBox) findViewById(R.id.check_self_measured);
        TextView txt_measurements = (TextView) findViewById(R.id.txt_measurements);
        TableRow tblRow_unit_measurement = (TableRow) findViewById(R.id.tblRow_unit_measurement);
        TableRow tblRow_wall_line = (TableRow) findViewById(R.id.tblRow_wall_line);
        TableRow table_row_wall_with_objects = (TableRow) findViewById(R.id.table_row_wall_with_objects);
        TableRow tblRow_unit_decimal = (TableRow) findViewById(R.id.tblRow_unit_decimal);

        // The flags are checked in a fixed order: wall export wins over picture export, which wins
        // over thermo export. Only when none is set are the wall rows and the angle and area boxes
        // shown.
        if (isWallExport()) {
            txt_walls.setVisibility(View.GONE);
            tblerow.setVisibility(View.GONE);
            table_row_wall_with_objects.setVisibility(View.GONE);
            check_areas.setVisibility(View.GONE);
            check_angles.setVisibility(View.GONE);
        } else if (isPictureExport) {
            txt_walls.setVisibility(View.GONE);
            tblerow.setVisibility(View.GONE);
            table_row_wall_with_objects.setVisibility(View.GONE);
            check_areas.setVisibility(View.GONE);
            check_angles.setVisibility(View.GONE);
            check_self_measured.setVisibility(View.GONE);
            txt_measurements.setVisibility(View.GONE);
        } else if (isThermoExport) {
            txt_walls.setVisibility(View.GONE);
            tblerow.setVisibility(View.GONE);
            tblRow_unit_measurement.setVisibility(View.GONE);
            tblRow_wall_line.setVisibility(View.GONE);
            tblerow.setVisibility(View.GONE);
            tblRow_wall_line.setVisibility(View.GONE);
            // INVISIBLE keeps the row's space in the layout, while the other rows in this branch
            // are removed with GONE.
            table_row_wall_with_objects.setVisibility(View.INVISIBLE);
            check_areas.setVisibility(View.GONE);
            check_angles.setVisibility(View.GONE);
            check_self_measured.setVisibility(View.GONE);
            txt_measurements.setVisibility(View.GONE);
            tblRow_unit_decimal.setVisibility(View.GONE);
        } else {
            txt_walls.setVisibility(View.VISIBLE);
            tblerow.setVisibility(View.VISIBLE);
            table_row_wall_with_objects.setVisibility(View.VISIBLE);
            check_areas.setVisibility(View.VISIBLE);
            check_angles.setVisibility(View.VISIBLE);
        }

        //Fills the spinner with units
        final ArrayList<Unit> list = new ArrayList<Unit>(Arrays.asList(Unit
                .values(getActivity())));
        // The adapter is set before restore so that getPosition can find the saved unit.
        unitsAdapter = new ArrayAdapter<Unit>(getActivity(), android.R.layout.simple_spinner_item, list);
        unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerUnit.setAdapter(unitsAdapter);
        // Keeps this fragment instance, with its flags, exporter and listener, across an activity
        // recreation instead of building a new one.
        setRetainInstance(true);

        //Restores all the settings
        restore();
    }

    private IPdfExporter getPdfExporter() {
        return pdfExporter;
    }

    public void setPdfExporter(IPdfExporter pdfExporter) {
        this.pdfExporter = pdfExporter;
    }

    public onPDFDismissListner getPdfListner() {
        return pdfListner;
    }

    public void setPdfListner(onPDFDismissListner pdfListner) {
        this.pdfListner = pdfListner;
    }

    /**
     * Listener notified when the export dialog is dismissed
     */
    public interface onPDFDismissListner {

        /**
         * Every call in this class passes false.
         */
        void onDialogDismiss(boolean flag);
    }
}
