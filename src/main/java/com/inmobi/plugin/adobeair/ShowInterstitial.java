/*
 * Handles "showInterstitial" by calling show on the interstitial last created by loadInterstitial
 * in this context. It always returns null.
 */
package com.inmobi.plugin.adobeair;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class ShowInterstitial implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        Log.d("Interstitial","Showing the interstitial");
        NativeContext inmobicontext=(NativeContext)context;
        inmobicontext.interstitial.show();
        return null;
    }

}
