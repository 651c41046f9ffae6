package com.bosch.ptmt.thermal.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.testutil.Screens;
import com.bosch.ptmt.thermal.ui.activity.MainActivity;
import com.bosch.ptmt.thermal.ui.activity.SplashScreenActivity;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The tablet variants of jobs A-H: a 10 inch tablet in landscape, so the sw600dp resources apply. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class TabletJobsTest {

    @Test
    public void a1b1_startOnTabletShowsProjectGrid() throws Exception {
        ThermalApp app = (ThermalApp) RuntimeEnvironment.getApplication();
        Session.getSession().setEULAPopupDialogStatus(app, true);
        ProjectsJobsTest.project("Attic");
        Activity splash = Screens.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(DeviceUtils.isTablet(splash));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, splash.getRequestedOrientation());
        assertTrue(splash instanceof SplashScreenActivity);
        MainActivity main = (MainActivity) Screens.follow(splash);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
        RecyclerView list = main.findViewById(R.id.projectListRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(5, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        RuntimeEnvironment.setQualifiers("+port");
        main = (MainActivity) Screens.start(new Intent(app, MainActivity.class));
        list = main.findViewById(R.id.projectListRecyclerView);
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
