/*
 * Inflates the Wi-Fi import screens, their dialog fragments and grid items under the app theme and
 * checks each id the code looks up against the class it casts to. The single test assigns each
 * layout to the root field in turn, and has() searches whatever root holds at that moment. Each
 * group of checks must therefore follow the inflate of its own layout.
 */
package com.bosch.ptmt.thermal.ui;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The Wi-Fi import screens inflate and hold the views their code looks up, of the types it casts
 * to. (The thermal list and editor layouts hold custom views that compile only with the models.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThermalLayoutsInflateTest {

    /**
     * Set before each group of has() calls; it is null until the first inflate, so has() must not
     * be called before then.
     */
    private View root;

    private void has(int id, Class<?> type) {
        View v = root.findViewById(id);
        // The failure message is the id's entry name; a null lookup fails isInstance the same as a
        // wrong class.
        assertTrue(root.getResources().getResourceEntryName(id), type.isInstance(v));
    }

    @Test
    public void wifiImportScreensInflateWithTheirViews() {
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));

        root = inflater.inflate(R.layout.activity_thermal_images_import, null);
        has(R.id.device_name_connected, TextView.class);
        has(R.id.selectedAllGlobal, TextView.class);
        has(R.id.importClose, ImageView.class);
        has(R.id.previewIcon, ImageView.class);
        has(R.id.btnShowAll, Button.class);
        has(R.id.progressCancel, Button.class);
        has(R.id.btn_import, Button.class);
        has(R.id.gradientBar, ProgressBar.class);
        // grid_thermal_images is checked again in the dialog layout below, since both layouts
        // carry a list under that id.
        has(R.id.grid_thermal_images, ExpandableListView.class);

        root = inflater.inflate(R.layout.fragment_dialog_thermal_image_import, null);
        has(R.id.import_image_fragment, FrameLayout.class);
        has(R.id.switch_thermal_image, Switch.class);
        has(R.id.btn_selectAll, Button.class);
        has(R.id.grid_thermal_images, ExpandableListView.class);

        root = inflater.inflate(R.layout.grid_section_header, null);
        has(R.id.checkbox_preview, android.widget.CheckBox.class);
        root = inflater.inflate(R.layout.view, null);
        // The grid item's custom view is a class from the model package, so this inflate also runs
        // its XML constructor.
        has(R.id.customGridViewItems, com.bosch.ptmt.thermal.model.CustomGridView.class);

        root = inflater.inflate(R.layout.activity_wifi, null);
        has(R.id.btn_settings_wifi, TextView.class);
        has(R.id.close_wifi_screen, ImageView.class);
        has(R.id.info_wifi, ImageView.class);
        has(R.id.open_location_services_wifi_layout, RelativeLayout.class);

        root = inflater.inflate(R.layout.fragment_dialog_how_to_connect_wifi, null);
        has(R.id.ll_Connect, LinearLayout.class);
        has(R.id.ll_Connect_part2, LinearLayout.class);
        has(R.id.next_wifi, Button.class);
        has(R.id.btn_previous, Button.class);
    }
}
