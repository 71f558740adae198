/*
 * Runs the interstitial dialog end to end against the test server, recording listener callbacks as
 * strings and reaching the dialog's views through Robolectric. The tests cover a campaign shown
 * without preroll (102), one with preroll and postroll (101), the hotspot option, a null listener,
 * and refusals. Each test checks the order of callbacks and the events, metrics and sessions the
 * server received.
 */
package com.belriza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.sdk.view.VoxelInterstitialView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class InterstitialTest extends SdkTestBase {
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * onTimerElapsed records nothing, so the expected sequences leave out timer ticks.
     */
    private final VoxelAppDialog.AdListener listener = new VoxelAppDialog.AdListener() {
        public void onAdDisplayed(VoxelAppDialog dialog) { calls.add("displayed"); }
        public void onDisplayFailed() { calls.add("failed"); }
        public void onPrerollDisplayed() { calls.add("preroll"); }
        public void onSessionStarted() { calls.add("session"); }
        public void onTimerElapsed(long elapsed, long duration) {}
        public void onSessionFinished(VoxelEvent event, long duration) { calls.add("finished " + event); }
        public void onPostrollDisplayed() { calls.add("postroll"); }
        public void onInstallRequested() { calls.add("install"); }
        public void onAdClosed() { calls.add("closed"); }
    };

    /**
     * The latest dialog Robolectric has seen, which the SDK shows as a VoxelAppDialogImpl.
     */
    private static VoxelAppDialogImpl dialog() {
        return (VoxelAppDialogImpl) ShadowDialog.getLatestDialog();
    }

    /**
     * The interstitial view is the parent of the dialog's voxel view.
     */
    private static VoxelInterstitialView content() {
        return (VoxelInterstitialView) dialog().getVoxelView().getParent();
    }

    /** The first view of that type, and with that text when one is given, under the root. */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // The text check casts the match to Button, so a text may be given only when the type is
        // Button or a subclass of it.
        if (type.isInstance(root) && (text == null || text.equals(((Button) root).getText().toString()))) {
            return type.cast(root);
        }
        // Searches depth-first and returns the first match in child order. Non-group views have no
        // children to search.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits until the button draws its cached image, and checks that it still reads its word. */
    private static void assertDrawsImageWithWord(Button button, String word) throws Exception {
        // The background becomes a BitmapDrawable only once the cached image is drawn, so the test
        // polls for it.
        waitFor(word + " image", () -> button.getBackground() instanceof BitmapDrawable);
        assertEquals(word, button.getText().toString());
    }

    /**
     * The first event the server received whose "event" field equals the name, or null if none has
     * arrived yet.
     */
    private JSONObject event(String name) {
        for (JSONObject event : server.events) {
            if (name.equals(event.optString("event"))) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void aPlainCampaignStreamsUntilTheFinishButtonCloses() throws Exception {
        initializeConnected();
        VoxelSDK.displayInterstitial(activity, 102, listener);
        waitFor("session", () -> calls.contains("session"));
        // Campaign 102 shows no preroll, so the session starts right after the display, and the
        // server records exactly one session.
        assertEquals("[displayed, session]", calls.toString());
        assertEquals(1, server.sessions.size());

        Button finish = content().getButtonFinish();
        // The finish button starts disabled and is enabled only after the close delay. The test
        // waits for it rather than clicking early.
        assertFalse("closing waits for the close delay", finish.isEnabled());
        waitFor("close enabled", finish::isEnabled);
        assertDrawsImageWithWord(finish, "Finish");
        finish.performClick();
        waitFor("closed", () -> calls.contains("closed"));
        // Finishing ends the session with CLOSE before the closed callback, and the play event
        // reports user_closed. The server then gets final metrics that include a duration, and one
        // ended session.
        assertEquals("[displayed, session, finished CLOSE, closed]", calls.toString());
        waitFor("play event", () -> event("play") != null);
        assertEquals("user_closed", event("play").getString("user_action"));
        waitFor("final metrics", () -> server.metrics.stream()
                .anyMatch(m -> m.optJSONObject("stats").has("duration")));
        waitFor("session ended", () -> server.endedSessions.size() == 1);
        assertFalse(VoxelAppDialogImpl.isDialogShowing());
    }

    @Test
    public void aPrerollLeadsToTheSessionAndThePostrollAsksForTheInstall() throws Exception {
        initializeConnected();
        VoxelSDK.displayInterstitial(activity, 101, listener);
        waitFor("preroll", () -> calls.contains("preroll"));
        PrerollOverlayView preroll = find(content(), PrerollOverlayView.class, null);
        assertDrawsImageWithWord(preroll.getButtonDismiss(), "Close");
        // Play now in the preroll starts the session. Campaign 101's timer then runs out by
        // itself, giving TIMER_FINISHED, and the postroll appears.
        find(preroll, Button.class, "Play now").performClick();
        waitFor("postroll", () -> calls.contains("postroll"));
        assertEquals("[displayed, preroll, session, finished TIMER_FINISHED, postroll]", calls.toString());
        assertEquals("click", event("preroll").getString("user_action"));

        PostrollOverlayView postroll = find(content(), PostrollOverlayView.class, null);
        assertDrawsImageWithWord(postroll.getButtonDismiss(), "Close");
        // Get it in the postroll calls onInstallRequested and closes the dialog. Both the postroll
        // and the play events are then reported to the server.
        find(postroll, Button.class, "Get it").performClick();
        waitFor("closed", () -> calls.contains("closed"));
        assertTrue(calls.contains("install"));
        waitFor("postroll event", () -> event("postroll") != null);
        assertEquals("click", event("postroll").getString("user_action"));
        assertEquals("timer_finished", event("play").getString("user_action"));
    }

    @Test
    public void theHotspotWaitsForTheCloseDelayAndTheHostsCloseEndsTheTimedSession() throws Exception {
        initializeConnected();
        // The hotspot option makes the hotspot button visible. Like finish, it stays disabled
        // until the close delay has passed.
        VoxelSDK.displayInterstitial(activity, 101, listener, Collections.<String, Object>singletonMap("hotspot", true));
        waitFor("preroll", () -> calls.contains("preroll"));
        find(content(), Button.class, "Play now").performClick();
        waitFor("session", () -> calls.contains("session"));
        Button hotspot = content().getButtonHotspot();
        assertEquals(View.VISIBLE, hotspot.getVisibility());
        assertFalse("the hotspot waits for the close delay", hotspot.isEnabled());
        waitFor("close enabled", hotspot::isEnabled);

        // A close from the host code ends the timed session without onSessionFinished. The looper
        // is run ten more seconds to show that no finished callback follows.
        dialog().close();
        waitFor("closed", () -> calls.contains("closed"));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("[displayed, preroll, session, closed]", calls.toString());
        waitFor("session ended", () -> server.endedSessions.size() == 1);
    }

    @Test
    public void withNoListenerTheInstallOpensTheStore() throws Exception {
        initializeConnected();
        // With no listener, Get it starts an activity whose data is the success_url given in the
        // options.
        VoxelSDK.displayInterstitial(activity, 101, null,
                Collections.<String, Object>singletonMap("success_url", "https://example.com/installed"));
        waitFor("preroll", () -> server.sessions.size() == 1 && VoxelAppDialogImpl.isDialogShowing());
        find(content(), Button.class, "Play now").performClick();
        waitFor("postroll", () -> find(content(), PostrollOverlayView.class, null) != null);
        find(find(content(), PostrollOverlayView.class, null), Button.class, "Get it").performClick();
        waitFor("closed", () -> !VoxelAppDialogImpl.isDialogShowing());
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertNotNull(store);
        assertEquals("https://example.com/installed", store.getDataString());
    }

    @Test
    public void unknownDisabledAndSecondAdsAreNotShown() throws Exception {
        initializeConnected();
        // An unknown id (999) and a disabled one (103) each fail without being shown.
        VoxelSDK.displayInterstitial(activity, 999, listener);
        VoxelSDK.displayInterstitial(activity, 103, listener);
        waitFor("two failures", () -> calls.size() == 2);
        assertEquals("[failed, failed]", calls.toString());

        VoxelSDK.displayInterstitial(activity, 102, listener);
        waitFor("displayed", () -> calls.contains("displayed"));
        // A second display while 102's dialog is still showing also fails.
        VoxelSDK.displayInterstitial(activity, 101, listener);
        waitFor("third failure", () -> calls.stream().filter("failed"::equals).count() == 3);
    }
}
