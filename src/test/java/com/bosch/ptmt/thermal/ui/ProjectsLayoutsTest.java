/*
 * Inflates the EULA dialog and the project list item under the app theme and checks the classes of
 * the views looked up in them, then opens the legal pages used when no locale is given. Each check
 * goes through findViewById, so a missing id yields null and fails instanceof just as a wrong
 * class does.
 */
package com.bosch.ptmt.thermal.ui;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.widget.CardView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;

/** The EULA dialog and the project list item inflate with the views their code casts to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // until app.ThermalApp compiles
public class ProjectsLayoutsTest {

    private View inflate(int layout) {
        Application app = RuntimeEnvironment.getApplication();
        // A null parent means the roots' own layout params are dropped, which does not matter here
        // since only the children are looked up.
        return LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme)).inflate(layout, null);
    }

    @Test
    public void eulaDialogAndProjectItemHoldTheViewsTheCodeLooksUp() {
        View eula = inflate(R.layout.new_eula_poup_fragment);
        assertTrue(eula.findViewById(R.id.btn_agree) instanceof Button);
        assertTrue(eula.findViewById(R.id.checkBox_terms_conditions) instanceof CheckBox);
        assertTrue(eula.findViewById(R.id.checkBox_privacy_policy) instanceof CheckBox);
        // assertTrue is given no message here, so a failure in this loop does not say which id was
        // missing.
        for (int id : new int[]{R.id.txtLicenceAgree, R.id.txtPrivacyAgree, R.id.textView_terms_conditions,
                R.id.textView_privacy_policy, R.id.text_msg, R.id.textView_foss, R.id.textView_android_terms}) {
            assertTrue(eula.findViewById(id) instanceof TextView);
        }

        View item = inflate(R.layout.layout_project_list);
        assertTrue(item.findViewById(R.id.projectListCardView) instanceof CardView);
        assertTrue(item.findViewById(R.id.txt_project_name) instanceof TextView);
        assertTrue(item.findViewById(R.id.img_project_preview) instanceof ImageView);
        // Only presence is checked for the count layout, not its class.
        assertTrue(item.findViewById(R.id.thermalCountLayout) != null);
        assertTrue(item.findViewById(R.id.project_iv_more) instanceof ImageView);
    }

    @Test
    public void legalFallbackPagesAreInTheAssets() throws Exception {
        // the names FileUtils.getFilename/getFAQFilename give for a null locale, and the licence page
        String[] pages = {"eula/ThermalApp_AppleStore_EN.html", "imprint/MT1_MT2_Imprint_EN.html",
                "privacy/mt1/thermalappHTML en.html", "faq/en/FAQ_ThermalApp.html", "App_License_Info_Android.html"};
        for (String page : pages) {
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(page)) {
                // open throws if the asset is missing, which fails the test; reading one byte
                // proves the file is not empty, since read returns -1 only at the end.
                assertTrue(page, in.read() >= 0);
            }
        }
    }
}
