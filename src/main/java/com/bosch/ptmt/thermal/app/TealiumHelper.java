/*
 * Wraps one analytics instance registered under the name main. initialize builds its configuration
 * with consent management, crash reporting and lifecycle tracking, then creates the instance.
 * Every other helper looks the instance up again by that name, so they only work after initialize
 * has run. View and event tracking quietly do nothing when the lookup returns null;
 * getConsentManager has no such check.
 */
package com.bosch.ptmt.thermal.app;

import android.app.Activity;
import android.app.Application;

import com.tealium.crashreporter.CrashReporter;
import com.tealium.library.ConsentManager;
import com.tealium.library.Tealium;
import com.tealium.lifecycle.LifeCycle;

import java.util.Map;

public class TealiumHelper {

    public static final String TEALIUM_MAIN = "main";
    private static Tealium tealiumInstance;

    public static Tealium getTealiumInstance() {
        return tealiumInstance;
    }

    public static void initialize(Application application) {
        final Tealium.Config config = Tealium.Config.create(application,
                /*Account*/"YOUR_TEALIUM_ACCOUNT", /*Profile*/"YOUR_TEALIUM_PROFILE", /*Environment*/"prod");
        config.enableConsentManager(TEALIUM_MAIN);
        CrashReporter.initialize(TEALIUM_MAIN, config, true);
        LifeCycle.setupInstance(TEALIUM_MAIN, config, true);
        tealiumInstance = Tealium.createInstance(TEALIUM_MAIN, config);
    }

    /**
     * Tracks a view named after the activity's simple class name, with the given map attached as
     * its data.
     */
    public static void onResume(final Activity activity, Map<String, String> mList) {
        Tealium tealium = Tealium.getInstance(TEALIUM_MAIN);
        if (tealium != null) {
            tealium.trackView(activity.getClass().getSimpleName(), mList);
        }
    }

    public static ConsentManager getConsentManager() {
        return Tealium.getInstance(TEALIUM_MAIN).getConsentManager();
    }

    public static void trackEvent(String event, Map<String, String> mList) {
        final Tealium tealium = Tealium.getInstance(TEALIUM_MAIN);
        if (tealium != null) {
            tealium.trackEvent(event, mList);
        }
    }
}
