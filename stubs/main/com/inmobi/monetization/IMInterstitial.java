// Stand-in for the InMobi ad SDK (an ad service, not rebuilt): it logs each call through android.util.Log.
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.commons.InMobi;

import java.util.Map;

/**
 * An interstitial. A load reports back later on the main looper: a non-empty property id loads, an
 * empty one fails with INVALID_REQUEST.
 */
public class IMInterstitial {
    public enum State {
        INIT, LOADING, READY, ACTIVE
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String propertyId;
    private State state = State.INIT;
    private IMInterstitialListener listener;

    public IMInterstitial(Activity activity, String propertyId) {
        this.propertyId = propertyId;
        InMobi.log("IMInterstitial " + propertyId, null);
    }

    public void setRequestParams(Map<String, String> params) {
        InMobi.log("IMInterstitial.setRequestParams", params);
    }

    public void setKeywords(String keywords) {
        InMobi.log("IMInterstitial.setKeywords " + keywords, null);
    }

    public void disableHardwareAcceleration() {
        InMobi.log("IMInterstitial.disableHardwareAcceleration", null);
    }

    public void setIMInterstitialListener(IMInterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is dropped, so onIncentCompleted never fires, whereas the SDK keeps it and
     * calls it when a rewarded ad completes.
     */
    public void setIMIncentivisedListener(IMIncentivisedListener listener) {
        InMobi.log("IMInterstitial.setIMIncentivisedListener", null);
    }

    public State getState() {
        return state;
    }

    public void loadInterstitial() {
        InMobi.log("IMInterstitial.loadInterstitial", null);
        state = State.LOADING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean loaded = propertyId != null && propertyId.length() > 0;
                state = loaded ? State.READY : State.INIT;
                if (listener != null) {
                    if (loaded) {
                        listener.onInterstitialLoaded(IMInterstitial.this);
                    } else {
                        listener.onInterstitialFailed(IMInterstitial.this, IMErrorCode.INVALID_REQUEST);
                    }
                }
            }
        });
    }

    public void show() {
        InMobi.log("IMInterstitial.show", null);
        if (state != State.READY) {
            return;
        }
        // Nothing here closes the ad: the state stays ACTIVE and onDismissInterstitialScreen never
        // fires, unlike the SDK, where closing the ad ends it.
        state = State.ACTIVE;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onShowInterstitialScreen(IMInterstitial.this);
                }
            }
        });
    }
}
