package com.bosch.ptmt.thermal.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Drives screens as a user does: starts activities from their intents, follows what they start, saves PNGs. */
public final class Screens {

    private static int sShot;

    private Screens() {
    }

    /** Creates, starts and resumes the activity an intent names, and lets its main looper run. */
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        System.out.println("Screen reached: " + cls.getSimpleName());
        save(activity.getWindow().getDecorView(), cls.getSimpleName());
        return activity;
    }

    /** Lets time pass, then starts each activity the current one starts, until none is started any more. */
    public static Activity follow(Activity current) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent next;
        while ((next = shadowOf(current).getNextStartedActivity()) != null) {
            current = start(next);
        }
        return current;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws a view into target/screens/N-name.png (real pixels under @GraphicsMode(NATIVE)). */
    public static void save(View view, String name) throws Exception {
        int w = view.getWidth() > 0 ? view.getWidth() : 480, h = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, (++sShot) + "-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
