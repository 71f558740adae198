/*
 * Answers "isInterstitialReady" with an ActionScript boolean that is true only when the context
 * has an interstitial and that interstitial is in the READY state.
 */
package com.inmobi.plugin.adobeair;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.inmobi.monetization.IMInterstitial;

public class IsInterstitialReady implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject object = null;
        try {
            NativeContext inmobicontext=(NativeContext)context;
            // With no interstitial loaded yet, the answer is false.
            object = FREObject.newObject(inmobicontext.interstitial!=null && inmobicontext.interstitial.getState()==IMInterstitial.State.READY);
        } catch (FREWrongThreadException e) {
            Log.d("Interstitial","Something wrong with the state of Interstitial" + e);
        }
        // If the boolean cannot be created because of a wrong-thread error, the caller gets null.
        return object;
    }

}
