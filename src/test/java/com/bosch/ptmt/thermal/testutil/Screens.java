package com.bosch.ptmt.thermal.testutil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.ptmt.thermal.ui.activity.AbstractBaseActivity;
import com.bosch.ptmt.thermal.ui.widgets.NumericKeyboard.NumAction;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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

    /** A finger drawn across a view: down, ten moves, up. */
    public static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Presses the key of the app's numeric keyboard that stands for an action. */
    public static void key(ViewGroup keyboard, NumAction action) {
        for (int i = 0; i < keyboard.getChildCount(); i++) {
            if (keyboard.getChildAt(i).getTag() == action) {
                keyboard.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no key " + action);
    }

    /**
     * Lets the main looper run while other threads work, at most tries times 20 ms, until the condition holds.
     * The app's clock moves no faster than the wait, so its timeouts (e.g. a device's 3 s to answer) do not
     * run out before the other threads had that long.
     */
    public static void waitFor(int tries, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The last broadcast the app sent with this action, or null. A copy is read, as other threads may send meanwhile. */
    public static Intent sent(String action) {
        Intent last = null;
        for (Intent intent : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /** Runs an IntentService the app started, as the system would on its worker thread. */
    public static void runService(Intent intent) throws Exception {
        Class<? extends IntentService> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(IntentService.class);
        Robolectric.buildIntentService(cls, intent).create().handleIntent();
        idle();
    }

    /** The app starts and stops its Bluetooth scans on AsyncTask's serial executor; waits for those queued so far. */
    public static void drainAsyncTasks() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(5, TimeUnit.SECONDS);
    }

    /**
     * FileProvider keeps the roots of the first test's folders in a static cache; later tests get new
     * folders, so a test whose screens share files calls this after each test.
     */
    public static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * The Bluetooth device screens' empty-list timer (a thread of AbstractBaseActivity) runs until
     * interrupted; left running, it polls the Bluetooth adapter while the next test's application
     * starts, and the two lock each other. A test that opens those screens calls this after it.
     */
    public static void stopScreenTimers() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(AbstractBaseActivity.class.getName() + "$")) {
                thread.interrupt();
            }
        }
    }
}
