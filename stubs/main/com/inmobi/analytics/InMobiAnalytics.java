// Stand-in for the InMobi ad SDK (an ad service, not rebuilt): it logs each call through android.util.Log.
package com.inmobi.analytics;

import com.inmobi.commons.InMobi;

import java.util.Map;

/**
 * Nothing here keeps session or section state or reaches InMobi's analytics service, which the
 * real calls report to.
 */
public final class InMobiAnalytics {
    private InMobiAnalytics() {}

    public static void setUserAttribute(String name, String value) {
        InMobi.log("setUserAttribute " + name + "=" + value, null);
    }

    public static void startSessionManually() {
        InMobi.log("startSessionManually", null);
    }

    public static void startSessionManually(Map<String, String> params) {
        InMobi.log("startSessionManually", params);
    }

    public static void endSessionManually() {
        InMobi.log("endSessionManually", null);
    }

    public static void endSessionManually(Map<String, String> params) {
        InMobi.log("endSessionManually", params);
    }

    public static void beginSection(String name) {
        InMobi.log("beginSection " + name, null);
    }

    public static void beginSection(String name, Map<String, String> params) {
        InMobi.log("beginSection " + name, params);
    }

    public static void endSection(String name) {
        InMobi.log("endSection " + name, null);
    }

    public static void endSection(String name, Map<String, String> params) {
        InMobi.log("endSection " + name, params);
    }

    public static void tagEvent(String name) {
        InMobi.log("tagEvent " + name, null);
    }

    public static void tagEvent(String name, Map<String, String> params) {
        InMobi.log("tagEvent " + name, params);
    }
}
