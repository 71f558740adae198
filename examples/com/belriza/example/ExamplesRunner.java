/*
 * Drives two sample hosts under Robolectric and prints what they did. The first test does the
 * following in order. It starts a local server stub and marks the network as connected. It then
 * opens the app activity and polls with run, which advances the main looper, until a dialog shows.
 * Next it finds the interstitial view inside that dialog, waits for its finish button to be
 * enabled, and clicks it. Last, it waits for the dialog to close and for metrics and events to
 * reach the stub. The second test opens AirHostActivity, flushes the main looper and echoes the
 * log lines written under the extension's tag.
 */
package com.belriza.example;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belriza.sdk.view.VoxelInterstitialView;
import com.belriza.stub.AndroidHostRunner;
import com.belriza.stub.VoxelServerStub;
import com.inmobi.commons.InMobi;
import com.inmobi.example.AirHostActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Runs the two examples under Robolectric against the stand-ins, and prints what they did:
 * mvn -B test -Dtest=ExamplesRunner
 */
@RunWith(AndroidHostRunner.class)
public class ExamplesRunner {

    @Test
    public void appShowsAnInterstitial() throws Exception {
        // The stub is stopped in the finally block, so it is shut down even when a later step
        // throws.
        VoxelServerStub server = VoxelServerStub.start();
        try {
            // Done before setupActivity, which runs onCreate and with it the SDK's initialization.
            AndroidHostRunner.setNetworkConnected(RuntimeEnvironment.getApplication(), true);
            Robolectric.setupActivity(VoxelExampleActivity.class);
            run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // The user waits for the close delay, then taps the finish button.
            final Button finish = findFinishButton();
            run(finish::isEnabled);
            VoxelExampleActivity.print("user taps the finish button");
            finish.performClick();
            // Waits for two things at once: the dialog must be closed and the stub must hold at
            // least one metrics report.
            run(() -> !ShadowDialog.getLatestDialog().isShowing() && !server.metrics.isEmpty());
            run(() -> server.events.size() > 0);
            for (JSONObject event : server.events) {
                VoxelExampleActivity.print("server received event " + event.getString("event") + " "
                        + event.optString("user_action"));
            }
            VoxelExampleActivity.print("server received " + server.metrics.size() + " session metrics");
            // Reads the first latency report the stub recorded and prints its datacenters entry as
            // received.
            VoxelExampleActivity.print("best datacenters " + server.latencyReports.get(0).get("datacenters"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void airHostCallsTheExtension() {
        Robolectric.setupActivity(AirHostActivity.class);
        ShadowLooper.idleMainLooper();
        // ShadowLog keeps android.util.Log output in memory, so the tag's entries are read back
        // here after the looper has run the posted work.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(InMobi.TAG)) {
            System.out.println("[inmobi sdk stand-in] " + item.msg);
        }
    }

    private static Button findFinishButton() {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getButtonFinish();
    }

    /**
     * Depth-first search of the view tree. It returns the view itself when that view is the
     * interstitial, otherwise the first match among its children in order, or null. For a view
     * that is not a ViewGroup, the loop condition is false at once.
     */
    private static VoxelInterstitialView find(View view) {
        if (view instanceof VoxelInterstitialView) {
            return (VoxelInterstitialView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            VoxelInterstitialView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void run(Callable<Boolean> until) throws Exception {
        // Polls until the condition holds or 15000 ms pass, and returns either way without
        // throwing, so after a timeout the caller simply goes on. Each round idles the main looper
        // by 10 ms of scheduler time so posted and delayed work runs, then sleeps 5 ms of real
        // time so background threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (!until.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }
}
