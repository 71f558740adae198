// Stand-in for the InMobi ad SDK (an ad service, not rebuilt): it logs each call through android.util.Log.
package com.inmobi.monetization;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.inmobi.commons.InMobi;

/**
 * A banner view. It draws a plain placeholder; a load reports back later on the main looper: a
 * non-empty property id loads, an empty one fails with INVALID_REQUEST.
 */
public class IMBanner extends TextView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String propertyId;
    private IMBannerListener listener;

    public IMBanner(Activity activity, String propertyId, int adSize) {
        super(activity);
        this.propertyId = propertyId;
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0, 121, 107));
        InMobi.log("IMBanner " + propertyId + " size " + adSize, null);
    }

    public void setIMBannerListener(IMBannerListener listener) {
        this.listener = listener;
    }

    /**
     * Only the success or failure callback fires here; the SDK also reports screen, interaction
     * and leave events.
     */
    public void loadBanner() {
        InMobi.log("IMBanner.loadBanner", null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (propertyId != null && propertyId.length() > 0) {
                    listener.onBannerRequestSucceeded(IMBanner.this);
                } else {
                    listener.onBannerRequestFailed(IMBanner.this, IMErrorCode.INVALID_REQUEST);
                }
            }
        });
    }
}
