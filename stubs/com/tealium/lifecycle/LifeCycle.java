// Stand-in for the lifecycle module of the Tealium Android analytics library, which no served
// registry has. It is not the real library and tracks nothing.
package com.tealium.lifecycle;

import com.tealium.library.Tealium;

public class LifeCycle {

    private LifeCycle() {
    }

    public static void setupInstance(String instanceName, Tealium.Config config, boolean isAutoTracking) {
        // nothing is tracked
    }
}
