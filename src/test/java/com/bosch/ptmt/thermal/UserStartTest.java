package com.bosch.ptmt.thermal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.ui.activity.MainActivity;
import com.bosch.ptmt.thermal.ui.activity.SplashScreenActivity;
import com.bosch.ptmt.thermal.testutil.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


/**
 * Starts the app the way a user does (README: mvn -B test -Dtest=UserStartTest): the manifest's launcher
 * activity, then each activity it starts in turn; on the main screen the EULA and privacy dialog is
 * answered by ticking both boxes and pressing Agree. Each screen reached is printed and saved as a PNG
 * under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserStartTest {

    @Test
    public void launcherReachesTheProjectListPastTheEula() throws Exception {
        ThermalApp app = (ThermalApp) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Screens.start(launch);
        assertTrue(splash instanceof SplashScreenActivity);

        Activity main = Screens.follow(splash);
        assertTrue(main instanceof MainActivity);

        DialogFragment eula = (DialogFragment) main.getFragmentManager().findFragmentByTag("eula_dialog");
        assertNotNull("EULA dialog shown on first start", eula);
        View dialog = eula.getView();
        View agree = dialog.findViewById(R.id.btn_agree);
        dialog.findViewById(R.id.checkBox_terms_conditions).performClick();
        Screens.idle();
        assertFalse("one box is not enough", agree.isEnabled());
        dialog.findViewById(R.id.checkBox_privacy_policy).performClick();
        Screens.idle();
        Screens.save(eula.getDialog().getWindow().getDecorView(), "eula");
        assertTrue(agree.isEnabled());
        agree.performClick();
        Screens.idle();
        assertTrue(Session.getSession().getEULAPopupDialogStatus(main));

        RecyclerView list = main.findViewById(R.id.projectListRecyclerView);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_create_project).getVisibility());
        Screens.save(main.getWindow().getDecorView(), "project-list");
    }
}
