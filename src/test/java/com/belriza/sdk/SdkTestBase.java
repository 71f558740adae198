package com.belriza.sdk;

import static org.junit.Assert.fail;

import android.app.Activity;

import com.belriza.stub.AndroidHostRunner;
import com.belriza.stub.VoxelServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Starts the ad server stand-in and leaves the SDK's static state uninitialized for each test. All
 * SDK tests share this one Robolectric configuration, so that they share the sandbox that the
 * native library is bound to.
 */
@RunWith(AndroidHostRunner.class)
public abstract class SdkTestBase {
    protected VoxelServerStub server;
    protected Activity activity;

    @Before
    public void startServer() throws Exception {
        server = VoxelServerStub.start();
        // System properties are JVM-wide, so the override id would otherwise carry over into later
        // tests.
        System.clearProperty("voxel.override_campaign_id");
        // Static SDK state outlives each test in the shared sandbox, so every field a test may
        // change is reset here.
        VoxelSDK.reset();
        VoxelSDK.initializationTask = null;
        VoxelSDK.serverEnabled = true;
        VoxelSDK.fetchAds = false;
        AdManager.overrideCampaignInfo = null;
        VoxelAppDialogImpl.resetDialog();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The network is marked connected so that the connection monitor can reach the server.
        AndroidHostRunner.setNetworkConnected(activity, true);
    }

    @After
    public void stopServer() {
        // Tests that never initialize the SDK may leave the monitor null.
        if (VoxelSDK.connectionMonitor != null) {
            VoxelSDK.connectionMonitor.stopMonitoring();
        }
        server.stop();
    }

    /** Initializes the SDK as an app does, on the main thread, and waits until it is connectable. */
    protected void initializeConnected() throws Exception {
        VoxelSDK.initialize(activity, "demo-token", "demo-secret");
        waitFor("connectable", () -> VoxelSDK.isInitialized && VoxelSDK.connectionMonitor.isConnectable());
    }

    /**
     * Runs the main looper, 10 ms of its clock at a time, until the condition holds, while
     * background work goes on.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // There is a 15-second wall-clock limit. Each round runs 10 ms of looper time, then sleeps
        // 5 ms so background threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /** Runs the main looper for a while, for work that should not happen. */
    protected static void idle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // millis must stay under the 15-second limit of waitFor, or the wait fails.
        waitFor("idle", () -> System.currentTimeMillis() > end);
    }
}
