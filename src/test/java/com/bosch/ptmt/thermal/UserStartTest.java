package com.bosch.ptmt.thermal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.ui.activity.MainActivity;
import com.bosch.ptmt.thermal.ui.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way a user does (README: mvn -B test -Dtest=UserStartTest): the manifest's launcher
 * activity, then each activity it starts in turn; on the main screen the EULA and privacy dialog is
 * answered by ticking both boxes and pressing Agree. Each screen reached is printed and saved as a PNG
 * under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserStartTest {

    private int mShot;

    @Test
    public void launcherReachesTheProjectListPastTheEula() throws Exception {
        ThermalApp app = (ThermalApp) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launch);
        assertTrue(splash instanceof SplashScreenActivity);

        Activity main = follow(splash);
        assertTrue(main instanceof MainActivity);

        DialogFragment eula = (DialogFragment) main.getFragmentManager().findFragmentByTag("eula_dialog");
        assertNotNull("EULA dialog shown on first start", eula);
        View dialog = eula.getView();
        View agree = dialog.findViewById(R.id.btn_agree);
        dialog.findViewById(R.id.checkBox_terms_conditions).performClick();
        idle();
        assertFalse("one box is not enough", agree.isEnabled());
        dialog.findViewById(R.id.checkBox_privacy_policy).performClick();
        idle();
        save(eula.getDialog().getWindow().getDecorView(), "eula");
        assertTrue(agree.isEnabled());
        agree.performClick();
        idle();
        assertTrue(Session.getSession().getEULAPopupDialogStatus(main));

        RecyclerView list = main.findViewById(R.id.projectListRecyclerView);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_create_project).getVisibility());
        save(main.getWindow().getDecorView(), "project-list");
    }

    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        Activity activity = controller.get();
        idle();
        System.out.println("Screen reached: " + cls.getSimpleName());
        save(activity.getWindow().getDecorView(), cls.getSimpleName());
        return activity;
    }

    /** Starts each activity the current one starts, until none is started any more. */
    private Activity follow(Activity current) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent next;
        while ((next = shadowOf(current).getNextStartedActivity()) != null) {
            current = start(next);
        }
        return current;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void save(View view, String name) throws Exception {
        int w = view.getWidth() > 0 ? view.getWidth() : 480, h = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, (++mShot) + "-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
