/*
 * Shows PDF export options, fills them from the stored export settings, writes the user's choices
 * back and hands them to a statically held exporter. A caller sets the exporter and a title
 * through the static initialize method. The title decides whether the quick-sketch layout is used
 * and whether extra options are hidden. Intent flags for wall, picture or thermo export hide rows
 * that do not apply. onCreate builds the spinners, restore in onResume sets spinners and
 * checkboxes from the settings, and the export button stores, exports and then closes. The
 * decimal-places list is rebuilt whenever the unit changes, so it offers only as many places as
 * that unit allows.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.Unit;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.pdf.IPdfExporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements DialogInterface so that dismiss can close the screen: dismiss finishes the activity
 * and cancel does nothing.
 */
public class ExportActivity extends AbstractBaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, DialogInterface {
    protected final static String KEY_TITLE = "title";
    /**
     * Static, so it is shared by every instance. While it is empty it never matches the
     * quick-sketch title, so the full layout is used until initialize sets that title.
     */
    private static String EXPORT_KEY_TITLE = "";
    /**
     * Static exporter set by initialize; export does nothing while it is null.
     */
    private static IPdfExporter pdfExporter;
    private ArrayAdapter<Unit> unitsAdapter;

    private ExportSettings expSettings;
    private Spinner spinnerUnit;
    private Spinner spinnerDecimals;
    private TableRow txt_walls;
    private TableRow tablewallview;
    private ImageView img_export_back;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final boolean isWallExport = intent.getBooleanExtra("IS_WALL_EXPORT", false);
        final boolean isPictureExport = intent.getBooleanExtra("IS_PICTURE_EXPORT", false);
        final boolean isThermoExport = intent.getBooleanExtra("IS_THERMO_EXPORT", false);
        intent.getBooleanExtra("IS_AREA_CALCULATOR_EXPORT", false);
        // Comparing with the localized quick-sketch title picks the reduced layout; restore
        // repeats the check to hide further options.
        if (!EXPORT_KEY_TITLE.equals(getString(R.string.quick_sketch_export))) {
            setContentView(R.layout.activity_dialog_export);
        } else {
            setContentView(R.layout.activity_quick_sketch_dialog_export);
        }
        Button btnexport = (Button) findViewById(R.id.button_export);
        Button btncancel = (Button) findViewById(R.id.button_cancel);
        btnexport.setOnClickListener(this);
        btncancel.setOnClickListener(this);
        img_export_back = (ImageView) findViewById(R.id.toolbar_back_export);
        img_export_back.setOnClickListener(this);
        spinnerUnit = (Spinner) findViewById(R.id.spinner_unit);
        spinnerUnit.setOnItemSelectedListener(this);
        spinnerDecimals = (Spinner) findViewById(R.id.spinner_decimal);
        txt_walls = (TableRow) findViewById(R.id.txt_walls);
        tablewallview = (TableRow) findViewById(R.id.tablewallview);

        final TableRow tblRow_wall_lines = (TableRow) findViewById(R.id.tblRow_wall_line);
        final TableRow tblRow_decimal_places = (TableRow) findViewById(R.id.tblRow_decimal_places);
        final TableRow tblRow_unit_measurement = (TableRow) findViewById(R.id.tblRow_unit_measurement);
        final TableRow tbl_row_wall_with_objects = (TableRow) findViewById(R.id.tbl_row_wall_with_objects);
        final LinearLayout ll_check_areas = (LinearLayout) findViewById(R.id.ll_check_areas);
        final LinearLayout ll_check_angles = (LinearLayout) findViewById(R.id.ll_check_angles);
        final LinearLayout ll_self_measured = (LinearLayout) findViewById(R.id.ll_self_measured);
        final TextView txt_measurments = (TextView) findViewById(R.id.txt_measurments);
        // Only the first flag that is true applies, in the order wall, picture, thermo; with none
        // set, every row stays visible.
        if (isWallExport) {
            txt_walls.setVisibility(View.GONE);
            tablewallview.setVisibility(View.GONE);
            tbl_row_wall_with_objects.setVisibility(View.GONE);
            ll_check_areas.setVisibility(View.GONE);
            ll_check_angles.setVisibility(View.GONE);

        } else if (isPictureExport) {
            txt_walls.setVisibility(View.GONE);
            tablewallview.setVisibility(View.GONE);
            tbl_row_wall_with_objects.setVisibility(View.GONE);
            ll_check_areas.setVisibility(View.GONE);
            ll_check_angles.setVisibility(View.GONE);
            ll_self_measured.setVisibility(View.GONE);
            txt_measurments.setVisibility(View.GONE);

        } else if (isThermoExport) {
            txt_walls.setVisibility(View.GONE);
            tablewallview.setVisibility(View.GONE);
            tblRow_wall_lines.setVisibility(View.GONE);
            // Thermo export makes this row INVISIBLE rather than GONE, so it still takes up its
            // space.
            tbl_row_wall_with_objects.setVisibility(View.INVISIBLE);
            tblRow_unit_measurement.setVisibility(View.GONE);
            tblRow_decimal_places.setVisibility(View.GONE);
            ll_check_areas.setVisibility(View.GONE);
            ll_check_angles.setVisibility(View.GONE);
            ll_self_measured.setVisibility(View.GONE);
            txt_measurments.setVisibility(View.GONE);
        }

        // A mutable copy of the unit values backs the adapter; getPosition later finds the stored
        // unit in this list.
        final List<Unit> unitList = new ArrayList<>(Arrays.asList(Unit.values(getApplicationContext())));
        unitsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, unitList);
        unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerUnit.setAdapter(unitsAdapter);

        final ExportSettings settings = getExportSettings();
        if (settings != null) {
            final Unit unit = settings.getUnit();
            if (unit != null) {
                final int index = unitsAdapter.getPosition(unit);
                if (index > -1) {
                    spinnerUnit.setSelection(index);
                }
            }
            if (unit != null) {
                // Clamps the stored place count to the unit's maximum. For example, 3 stored with
                // a maximum of 2 selects position 2, the last entry of the list 0 to 2.
                final int decimals = Math.min(unit.getMaxDecimalPlaces(), settings.getDecimalPlaces());
                spinnerDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
                spinnerDecimals.setSelection(decimals);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        restore();
    }

    /**
     * Both values are static and shared by all instances. They must be set before onCreate runs
     * for the title to choose the layout.
     */
    public static void initialize(final IPdfExporter exporter, final String activityTitle) {
        pdfExporter = exporter;
        EXPORT_KEY_TITLE = activityTitle;
    }

    @Override
    public void onActionBarItemClick(View v) {

        switch (v.getId()) {
            case R.id.icon_nav_close:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();

        // The export case has no break and continues into the cancel case, so the screen closes
        // after storing and exporting. The back image's id matches no case and reaches only the
        // default.
        switch (id) {
            case R.id.button_export:
                store();
                export();
            case R.id.button_cancel:
                dismiss();
            default:
                break;
        }
    }


    @Override
    public void dismiss() {
        finish();
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Only the unit spinner is handled. The rebuilt decimals list runs from 0 to the new
        // unit's maximum, and the current position is clamped to it; for example, position 3 with
        // a new maximum of 1 becomes 1.
        if (parent == spinnerUnit) {
            final Unit unit = unitsAdapter.getItem(position);
            final int decimals = Math.min(unit.getMaxDecimalPlaces(), spinnerDecimals.getSelectedItemPosition());
            spinnerDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
            spinnerDecimals.setSelection(decimals);
        }
    }

    /**
     * Builds the labels "0" to maxValue inclusive, so a position equals its number of places;
     * store relies on this by saving the position itself.
     */
    private SpinnerAdapter getDecimalsAdapter(final int maxValue) {
        final List<String> decimalsList = new ArrayList<>();
        for (int i = 0; i <= maxValue; i++) {
            decimalsList.add(String.valueOf(i));
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, decimalsList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Exports with the cached settings object that store has just updated.
     */
    private void export() {
        if (pdfExporter != null) {
            pdfExporter.exportPdf(getExportSettings());
        }
    }

    /**
     * An id that is not a CheckBox in the current layout reads as false, so that option is stored
     * as off.
     */
    private boolean getChecked(final int viewId) {
        final View view = findViewById(viewId);
        if (view instanceof CheckBox) {
            return ((CheckBox) view).isChecked();
        }
        return false;
    }

    // get saved export settings object.
    private ExportSettings getExportSettings() {
        // Loaded once from the settings manager and cached, so store writes to the same object
        // that restore reads and export passes on.
        if (expSettings == null) {
            expSettings = ThermalApp.getSettingsManager(this).getExportSettings();
        }
        return expSettings;
    }

    // restore set values of checkbox and spinners.
    private void restore() {
        final ExportSettings settings = getExportSettings();
        if (settings != null) {

            // The stored export values are used only once the settings have been modified; until
            // then the app-wide unit and decimal places serve as defaults.
            final Unit unit = settings.isSettingsModified() ? settings.getUnit() : appSettings.getUnit();
            if (unit != null) {
                final int index = unitsAdapter.getPosition(unit);
                if (index > -1) {
                    spinnerUnit.setSelection(index);
                }
            }
            // The selection is capped at 4 and at the unit's maximum, which also sets the list
            // length. For example, a stored value of 6 selects position 4 when the unit allows it.
            final int maxDecimalsPlace = settings.isSettingsModified() ? Math.min(4, settings.getDecimalPlaces()) :
                    Math.min(4, appSettings.getDecimalPlaces());
            if (unit != null) {
                spinnerDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
                spinnerDecimals.setSelection(Math.min(unit.getMaxDecimalPlaces(), maxDecimalsPlace));
            }

            // Ids that are not checkboxes in the current layout are skipped by setChecked.
            setChecked(R.id.check_angles, settings.isExportAngles());
            setChecked(R.id.check_areas, settings.isExportAreas());
            setChecked(R.id.check_notes, settings.isExportNotes());
            setChecked(R.id.check_self_measured, settings.isExportOnlySelfMeasured());
            setChecked(R.id.check_pictures, settings.isExportPictures());
            setChecked(R.id.check_to_dos, settings.isExportTodos());
            setChecked(R.id.check_walls_with_objects, settings.isExportWallsWithObjects());
            // In quick-sketch export the pictures, angles, areas and walls-with-objects checkboxes
            // are all disabled and hidden, along with the two wall rows.
            if (EXPORT_KEY_TITLE.equals(getString(R.string.quick_sketch_export))) {

                setdisable(R.id.check_pictures, false);
                setdisable(R.id.check_angles, settings.isExportAngles());
                setdisable(R.id.check_areas, settings.isExportAreas());
                setdisable(R.id.check_walls_with_objects, false);
                txt_walls.setVisibility(View.GONE);
                tablewallview.setVisibility(View.GONE);
            }
        }
    }

    private void setChecked(final int defaultsViewId, final boolean checked) {
        final View defaultsview = findViewById(defaultsViewId);
        if (defaultsview instanceof CheckBox) {
            ((CheckBox) defaultsview).setChecked(checked);
        }
    }

    /**
     * Disables and hides the checkbox with this id; views of other types are left alone.
     */
    private void setdisable(final int defaultsViewId, final boolean checked) {
        final View defaultsview = findViewById(defaultsViewId);
        if (defaultsview instanceof CheckBox) {
            defaultsview.setEnabled(false);
            defaultsview.setVisibility(View.GONE);
        }
    }

    // Save Export settings.
    private void store() {
        // Hidden checkboxes are still read here, so they are saved with the values restore gave
        // them.
        final ExportSettings settings = getExportSettings();
        if (settings != null) {
            settings.setExportNotes(getChecked(R.id.check_notes));
            settings.setExportAngles(getChecked(R.id.check_angles));
            settings.setExportAreas(getChecked(R.id.check_areas));
            settings.setExportPictures(getChecked(R.id.check_pictures));
            settings.setExportOnlySelfMeasured(getChecked(R.id.check_self_measured));
            settings.setExportTodos(getChecked(R.id.check_to_dos));
            settings.setExportWallsWithObjects(getChecked(R.id.check_walls_with_objects));

            // The position equals the number of places. It is -1 when nothing is selected, and in
            // that case the stored value is kept.
            final int decimals = spinnerDecimals.getSelectedItemPosition();
            if (decimals >= 0) {
                settings.setDecimalPlaces(decimals);
            }
            final Unit unit = (Unit) spinnerUnit.getSelectedItem();
            if (unit != null) {
                settings.setUnit(unit);
            }
            // Persists the updated object; export then reads this same cached instance.
            settings.store();
        }
    }
}
