/*
 * Runs the AIR extension through its function map, with a context created as the runtime creates
 * one. Status events are recorded as "code: level" strings. The calls that reach the ad library
 * are read back from Robolectric's log under InMobi.TAG, one message per call, so each test
 * compares that log with what the AIR call should produce.
 */
package com.inmobi.plugin.adobeair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;

import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.belriza.stub.AndroidHostRunner;
import com.inmobi.commons.InMobi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls the extension's functions by name, as the AIR runtime does.
 */
@RunWith(AndroidHostRunner.class)
public class ExtensionTest {
    private Activity activity;
    private NativeContext context;
    private Map<String, FREFunction> functions;
    private final List<String> events = new ArrayList<>();

    @Before
    public void createContext() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        InmobiExtension extension = new InmobiExtension();
        extension.initialize();
        // createContext ignores its type string and returns a NativeContext for any type.
        context = (NativeContext) extension.createContext("");
        // Both are set before any call: banners are added to this activity's content view, and
        // results come back through this listener.
        context.setActivity(activity);
        context.setStatusEventListener((code, level) -> events.add(code + ": " + level));
        functions = context.getFunctions();
    }

    /**
     * Wraps each argument by its Java type: a Map, an Integer, or else a String, so an argument of
     * any other type fails the cast. It then runs the named function and idles the main looper, so
     * that posted work and status events are done before the test checks them.
     */
    private FREObject call(String name, Object... args) throws Exception {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, String> map = (Map<String, String>) args[i];
                objects[i] = FREObject.newObject(map);
            } else if (args[i] instanceof Integer) {
                objects[i] = FREObject.newObject((Integer) args[i]);
            } else {
                objects[i] = FREObject.newObject((String) args[i]);
            }
        }
        FREObject result = functions.get(name).call(context, objects);
        ShadowLooper.idleMainLooper();
        return result;
    }

    /** What the extension handed the ad SDK. */
    private static List<String> sdkCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(InMobi.TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void initPassesTheTargetingAsTheSdkExpectsIt() throws Exception {
        Map<String, String> targeting = new LinkedHashMap<>();
        targeting.put("gender", "GENDER_FEMALE");
        targeting.put("dob", "1990-04-15");
        // The masks are passed as a bracketed, comma-separated list and reach the SDK as one
        // combined value. City, state and country reach it as a single location call.
        targeting.put("deviceIdMasks", "[EXCLUDE_ODIN1,EXCLUDE_UM5]");
        targeting.put("city", "Pune");
        targeting.put("state", "Maharashtra");
        targeting.put("country", "India");
        call("init", "prop-1", targeting);
        List<String> calls = sdkCalls();
        assertEquals("initialize prop-1", calls.get(0));
        assertTrue(calls.contains("setGender FEMALE"));
        assertTrue(calls.contains("setDateOfBirth 1990-04-15"));
        assertTrue(calls.contains("setDeviceIDMask 10"));
        assertTrue(calls.contains("setLocationWithCityStateCountry Pune,Maharashtra,India"));
        // The test fixes initialize as the first call and the log level as the last. The targeting
        // calls in between may come in any order.
        assertEquals("setInternalLogLevel INTERNAL", calls.get(calls.size() - 1));
        assertTrue(context.isInmobiInit);
    }

    @Test
    public void anInterstitialLoadsAndShows() throws Exception {
        // The arguments are property id, version and platform. The version and platform reach the
        // SDK as the tp-ver and tp request params.
        call("loadInterstitial", "prop-1", "1.0", "air");
        assertEquals("[onInterstitialLoaded: Event]", events.toString());
        assertTrue(call("isInterstitialReady").getAsBool());
        call("showInterstitial");
        assertEquals("onShowInterstitialScreen: Event", events.get(1));
        assertTrue(sdkCalls().contains("IMInterstitial.setRequestParams {tp=air, tp-ver=1.0}"));
    }

    @Test
    public void anInterstitialWithNoPropertyIdFails() throws Exception {
        // An empty property id gets a failed status naming INVALID_REQUEST, and the interstitial
        // is then not ready.
        call("loadInterstitial", "", "1.0", "air");
        assertEquals("[onInterstitialFailed: Loading of ad failed due to INVALID_REQUEST]", events.toString());
        assertFalse(call("isInterstitialReady").getAsBool());
    }

    @Test
    public void malformedArgumentsNeitherCrashTheCallNorDropTheRest() throws Exception {
        assertFalse("nothing is loaded yet", call("isInterstitialReady").getAsBool());
        // A mask that is not a list yields 0, but the location after it is still set. A parameter
        // with no colon is dropped while the rest of the event is kept, and a null option value
        // still lets the interstitial load.
        call("init", "prop-1", Map.of("deviceIdMasks", "x", "city", "Pune", "state", "Goa", "country", "India"));
        assertTrue(sdkCalls().contains("setDeviceIDMask 0"));
        assertTrue(sdkCalls().contains("setLocationWithCityStateCountry Pune,Goa,India"));
        call("analytics_tagEvent", "purchase", "sku:gem,promo");
        assertTrue(sdkCalls().contains("tagEvent purchase {sku=gem}"));
        Map<String, String> options = new LinkedHashMap<>();
        options.put("disableHardwareAcceleration", null);
        call("loadInterstitial", "prop-1", "1.0", "air", options);
        assertEquals("[onInterstitialLoaded: Event]", events.toString());
    }

    @Test
    public void aBannerIsAddedAtItsEdgeAndRemoved() throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        // The arguments are property id, an integer and the edge. The banner goes into a
        // LinearLayout appended to the content view, with the ad view as its first child and
        // vertical gravity matching the edge.
        call("createBanner", "prop-1", 15, "bottom");
        assertEquals("[onBannerRequestSucceeded: Event]", events.toString());
        assertEquals(before + 1, content.getChildCount());
        assertSame(context.linearLayout, content.getChildAt(before));
        assertSame(context.adView, context.linearLayout.getChildAt(0));
        assertEquals(Gravity.BOTTOM, context.linearLayout.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);

        call("removeBanner");
        assertEquals(before, content.getChildCount());
        assertNull(context.adView);
        assertNull(context.linearLayout);
        // A second removeBanner, with nothing left to remove, must not throw.
        call("removeBanner");
    }

    @Test
    public void analyticsCallsReachTheSdkWithTheirParameters() throws Exception {
        call("analytics_setUserAttribute", "level", "7");
        // Calls without a parameter string show no map in the log, matching the SDK's overloads
        // without parameters.
        call("analytics_startSessionManually");
        call("analytics_beginSection", "shop");
        // The expected strings give each parameter map in the order the log prints it, which is
        // not the order in which the pairs were passed.
        call("analytics_endSection", "shop", "items:3,coins:40");
        call("analytics_tagEvent", "purchase", "sku:gem");
        call("analytics_endSessionManually", "reason:quit");
        assertEquals(List.of("setUserAttribute level=7", "startSessionManually", "beginSection shop",
                "endSection shop {coins=40, items=3}", "tagEvent purchase {sku=gem}",
                "endSessionManually {reason=quit}"), sdkCalls());
    }
}
