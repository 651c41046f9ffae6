// Stand-in for the crash reporter module of the Tealium Android analytics library, which no
// served registry has. It is not the real library and reports nothing.
package com.tealium.crashreporter;

import com.tealium.library.Tealium;

public class CrashReporter {

    private CrashReporter() {
    }

    public static void initialize(String instanceName, Tealium.Config config, boolean truncateStackTraces) {
        // nothing is reported
    }
}
