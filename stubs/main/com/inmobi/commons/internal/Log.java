// Stand-in for the InMobi ad SDK (an ad service, not rebuilt): it logs each call through android.util.Log.
package com.inmobi.commons.internal;

import com.inmobi.commons.InMobi;

public final class Log {
    public enum INTERNAL_LOG_LEVEL {
        NONE, INTERNAL
    }

    private Log() {}

    public static void setInternalLogLevel(INTERNAL_LOG_LEVEL level) {
        InMobi.log("setInternalLogLevel " + level, null);
    }
}
