// Stand-in for the Tealium Android analytics library (com.tealium:library), which no served
// registry has. It is not the real library: it keeps the named instances and their consent
// status (kept across starts), and sends nothing anywhere.
package com.tealium.library;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public class Tealium {

    private static final Map<String, Tealium> INSTANCES = new HashMap<>();

    private final ConsentManager consentManager;

    private Tealium(Config config) {
        consentManager = new ConsentManager(config.application);
    }

    /**
     * Like the real library: null until createInstance has run for that name.
     */
    public static synchronized Tealium getInstance(String name) {
        return INSTANCES.get(name);
    }

    public static synchronized Tealium createInstance(String name, Config config) {
        Tealium tealium = new Tealium(config);
        INSTANCES.put(name, tealium);
        return tealium;
    }

    public void trackEvent(String eventName, Map<String, ?> data) {
        // nothing is sent
    }

    public void trackView(String viewName, Map<String, ?> data) {
        // nothing is sent
    }

    public ConsentManager getConsentManager() {
        return consentManager;
    }

    public static class Config {

        private final Application application;

        private Config(Application application) {
            this.application = application;
        }

        public static Config create(Application application, String accountName, String profileName, String environment) {
            return new Config(application);
        }

        public void enableConsentManager(String instanceName) {
            // the consent manager of every stand-in instance is always on
        }
    }
}
