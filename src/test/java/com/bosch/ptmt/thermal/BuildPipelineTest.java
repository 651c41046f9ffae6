package com.bosch.ptmt.thermal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/** Proves the build: the manifest's application is created, and aapt's R and resource apk reach Robolectric with the assets. */
@RunWith(RobolectricTestRunner.class)
public class BuildPipelineTest {

    @Test
    public void resourcesAndAssetsAreReadFromTheResourceApk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.bosch.ptmt.thermal.app.ThermalApp", app.getClass().getName());
        assertEquals(BuildConfig.APPLICATION_ID, app.getPackageName());
        assertEquals("Thermal", app.getString(R.string.app_name));
        try (InputStream font = app.getAssets().open("fonts/boschsans_regular.ttf")) {
            assertTrue(font.read() >= 0);
        }
        assertTrue(Typeface.createFromAsset(app.getAssets(), "fonts/boschsans_medium.ttf") != null);
        // first-commit code on Robolectric's preferences
        assertEquals("system", Session.getSession().getLanguage(app));
    }
}
