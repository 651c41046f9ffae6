/*
 * Lets the user choose which kinds of content an export includes (text notes, to-dos, photos) with
 * three switches backed by one shared ExportSettings object. onCreate wires the switches to this
 * activity's listener, then restore() loads their states from the settings. Each toggle updates a
 * Boolean mirror and the thumb tint. Only the toolbar back icon writes anything: it flags the
 * settings as modified and changed, copies the switch states in through store(), and closes the
 * screen.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.settings.ExportSettings;

/*
 * This class performs export settings based on selection for global properties
 */
public class ExportGlobalSettingsActivity extends AbstractBaseActivity{

    public static final String EXPORT_ACTIVITY = "com.bosch.ptmt.thermal.ui.activity.EXPORT_ACTIVITY";
    private ImageView img_export_back;
    private SwitchCompat noteSwitch, photoSwitch, todoSwitch;
    /**
     * Boxed mirrors of the three switch states; they start false and are refreshed from the
     * settings in restore() and from the switches in store().
     */
    private Boolean notescheck = false, todocheck = false, photosCheck = false;
    private ExportSettings expSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_settings);
        img_export_back = (ImageView)findViewById(R.id.toolbar_back_export);
        img_export_back.setOnClickListener(this);

        noteSwitch = (SwitchCompat)findViewById(R.id.switch_text_notes);
        photoSwitch = (SwitchCompat)findViewById(R.id.switch_photos);
        todoSwitch = (SwitchCompat)findViewById(R.id.switch_todos);

        noteSwitch.setOnCheckedChangeListener(this);
        photoSwitch.setOnCheckedChangeListener(this);
        todoSwitch.setOnCheckedChangeListener(this);

        // Runs after the listeners are attached, so any switch that restore() turns on also goes
        // through onCheckedChanged and gets its thumb tinted.
        restore();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.toolbar_back_export:
                /*
                set both settingsModified & settingsChanged to true
                 */
                ExportSettings setting = getExportSettings();
                setting.setSettingsModified(true);
                setting.setSettingsChanged(true);
                store();
                finish();
                break;

            default:
                break;
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final int id = buttonView.getId();
        switch (id){
            case R.id.switch_text_notes:
                notescheck= (isChecked)?true:false;
                changeSwitchThumb(isChecked, noteSwitch);
                break;
            case R.id.switch_todos:
                todocheck= (isChecked)?true:false;
                changeSwitchThumb(isChecked, todoSwitch);
                break;
            case R.id.switch_photos:
                photosCheck= (isChecked)?true:false;
                changeSwitchThumb(isChecked, photoSwitch);
                break;
                default:
                break;
        }
    }


    /*
    change thumb drawable color of switches depending on its state
     */
    private void changeSwitchThumb(boolean isChecked, SwitchCompat switchCompat){
        // MULTIPLY scales each thumb pixel by the filter color, so a checked thumb is darkened
        // toward grid_item_text_color. White, with each channel at 255, leaves an unchecked thumb
        // at its own colors.
        if(isChecked){
            switchCompat.getThumbDrawable().setColorFilter((isChecked)? getResources().getColor(R.color.grid_item_text_color):Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }else{
            switchCompat.getThumbDrawable().setColorFilter((isChecked)? getResources().getColor(R.color.grid_item_text_color):Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
    }

    /*
     set values into object
     */
    private void store() {
        ExportSettings exportSettings = getExportSettings();
        if (exportSettings != null) {

            // Reads the switches instead of the mirrors, so the values written are whatever the
            // switches show at the moment the screen is left.
            notescheck = (noteSwitch.isChecked())? true : false;
            todocheck = (todoSwitch.isChecked())? true : false;
            photosCheck = (photoSwitch.isChecked())? true : false;

            exportSettings.setExportNotes(notescheck);
            exportSettings.setExportTodos(todocheck);
            exportSettings.setExportPictures(photosCheck);

            exportSettings.store();
        }
    }
    /*
    restore values from settings by setting local values and switch states
     */
    private void restore() {
        ExportSettings exportSettings = getExportSettings();
        if (exportSettings != null) {
            // Each switch is guarded on its own; if one is null, its mirror keeps its current
            // value and the writes below put that value back into the settings.
            if (noteSwitch != null) {
                notescheck = (exportSettings.isExportNotes()) ? true : false;
                noteSwitch.setChecked((exportSettings.isExportNotes()) ? true : false);
            }
            if (todoSwitch != null) {
                todocheck = (exportSettings.isExportTodos()) ? true : false;
                todoSwitch.setChecked((exportSettings.isExportTodos()) ? true : false);
            }
            if (photoSwitch != null) {
                photosCheck = (exportSettings.isExportPictures()) ? true : false;
                photoSwitch.setChecked((exportSettings.isExportPictures()) ? true : false);
            }
            // Writes the mirrors back into the settings object, so after restore it holds the same
            // three values the switches show.
            exportSettings.setExportNotes(notescheck);
            exportSettings.setExportTodos(todocheck);
            exportSettings.setExportPictures(photosCheck);
        }
    }

    /**
     * Fetched once from the app's settings manager and cached, so onClick, store and restore all
     * change the same instance; a null result is fetched again on the next call.
     */
    private ExportSettings getExportSettings() {
        if (expSettings == null) {
            expSettings = ThermalApp.getSettingsManager(this).getExportSettings();
        }
        return expSettings;
    }

}
