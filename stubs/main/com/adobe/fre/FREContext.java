// Stand-in for the AIR runtime's Java API (the host program), so that the extension builds and runs here.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

/**
 * An extension context. The host hands it its activity and a listener for the status events that
 * the extension dispatches.
 */
public abstract class FREContext {
    /**
     * What the host does with a status event: the runtime would hand it to ActionScript.
     */
    public interface StatusEventListener {
        void onStatusEvent(String code, String level);
    }

    private Activity activity;
    private StatusEventListener statusEventListener;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    /**
     * Calls the listener at once on the caller's thread, unlike AIR, which queues the event; with
     * no listener the event is dropped.
     */
    public void dispatchStatusEventAsync(String code, String level) {
        if (statusEventListener != null) {
            statusEventListener.onStatusEvent(code, level);
        }
    }

    /** Host side: the activity that the extension runs in. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** Host side: where status events go. */
    public void setStatusEventListener(StatusEventListener listener) {
        this.statusEventListener = listener;
    }
}
