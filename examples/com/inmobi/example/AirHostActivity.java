/*
 * Acts as the host that loads the native extension. It creates the extension and one context,
 * attaches this activity, and fetches the context's functions into a map keyed by name. onCreate
 * then calls a fixed series of functions: setup, interstitial and banner loading, and analytics
 * sessions, sections and events. Status events come back through the listener, which reacts to two
 * codes by calling further functions through the same map. So call depends on functions having
 * been filled, which happens before the first call.
 */
package com.inmobi.example;

import android.app.Activity;
import android.os.Bundle;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.inmobi.plugin.adobeair.InmobiExtension;

import java.util.HashMap;
import java.util.Map;

/**
 * What the AIR runtime does with the extension: it loads the extension class, creates a context,
 * and calls the extension's functions by name, as ActionScript asks, printing each status event.
 */
public class AirHostActivity extends Activity {
    private FREContext context;
    private Map<String, FREFunction> functions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FREExtension extension = new InmobiExtension();
        extension.initialize();
        context = extension.createContext("");
        context.setActivity(this);
        // The listener is set before init and the load calls so that the events they raise are
        // caught.
        context.setStatusEventListener(new FREContext.StatusEventListener() {
            @Override
            public void onStatusEvent(String code, String level) {
                print("status event " + code + ": " + level);
                // When an interstitial finishes loading, its ready state is printed and it is
                // shown straight away. A successful banner request is answered by removing the
                // banner.
                if ("onInterstitialLoaded".equals(code)) {
                    print("isInterstitialReady: " + getAsBool(call("isInterstitialReady")));
                    call("showInterstitial");
                } else if ("onBannerRequestSucceeded".equals(code)) {
                    call("removeBanner");
                }
            }
        });
        functions = context.getFunctions();

        // All targeting values go in as strings in one map, which is wrapped as a single object
        // argument to init.
        Map<String, String> targeting = new HashMap<String, String>();
        targeting.put("gender", "GENDER_MALE");
        targeting.put("dob", "1988-11-02");
        targeting.put("deviceIdMasks", "[EXCLUDE_ODIN1,EXCLUDE_UM5]");
        targeting.put("city", "Bangalore");
        targeting.put("state", "Karnataka");
        targeting.put("country", "India");
        call("init", string("demo-property"), FREObject.newObject(targeting));
        call("loadInterstitial", string("demo-property"), string("1.0"), string("air"));
        // The middle argument is passed as a number rather than a string, through number.
        call("createBanner", string("demo-property"), number(15), string("top"));
        call("analytics_setUserAttribute", string("level"), string("3"));
        call("analytics_startSessionManually");
        call("analytics_beginSection", string("shop"));
        call("analytics_endSection", string("shop"), string("items:2"));
        call("analytics_tagEvent", string("purchase"), string("sku:gem,price:99"));
        call("analytics_endSessionManually");
    }

    /**
     * Looks the function up by name and runs it against the shared context. An unknown name has no
     * map entry, so get returns null and the call throws NullPointerException.
     */
    private FREObject call(String name, FREObject... args) {
        print("calling " + name);
        return functions.get(name).call(context, args);
    }

    /**
     * This and the two helpers below turn the checked exceptions of FREObject conversions into
     * IllegalStateException, so call sites stay plain expressions.
     */
    private static FREObject string(String value) {
        try {
            return FREObject.newObject(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static FREObject number(int value) {
        try {
            return FREObject.newObject(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean getAsBool(FREObject object) {
        try {
            return object.getAsBool();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void print(String line) {
        System.out.println("[air host] " + line);
    }
}
