// Stand-in for the InMobi ad SDK (an ad service, not rebuilt): it logs each call through android.util.Log.
package com.inmobi.monetization;

import java.util.Map;

public interface IMIncentivisedListener {
    void onIncentCompleted(IMInterstitial interstitial, Map<Object, Object> rewards);
}
