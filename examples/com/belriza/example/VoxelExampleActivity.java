/*
 * Sets up the ad SDK in onCreate and shows one interstitial for a fixed campaign as soon as a
 * connectivity broadcast finds the SDK connectable. Every ad callback is echoed to standard output
 * with an [app] prefix. The receiver is registered before initialize is called, so a broadcast
 * raised while initializing already reaches it.
 */
package com.belriza.example;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.belriza.sdk.VoxelEvent;
import com.belriza.sdk.VoxelSDK;
import com.belriza.sdk.ad.VoxelAppDialog;

/**
 * What an app does with the ad SDK: it sets the SDK up, and shows an interstitial once the SDK
 * can reach the ad network, printing each callback.
 */
public class VoxelExampleActivity extends Activity {
    public static final long CAMPAIGN_ID = 102;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (VoxelSDK.isConnectable()) {
                // Unregistering before the display call means the ad is shown at most once, even
                // if more connectivity broadcasts arrive.
                unregisterReceiver(this);
                print("connectable, showing campaign " + CAMPAIGN_ID);
                VoxelSDK.displayInterstitial(VoxelExampleActivity.this, CAMPAIGN_ID, adListener);
            }
        }
    };

    /**
     * Each callback only prints its name and arguments, so the output traces the ad from display
     * to close.
     */
    private final VoxelAppDialog.AdListener adListener = new VoxelAppDialog.AdListener() {
        public void onAdDisplayed(VoxelAppDialog dialog) { print("onAdDisplayed"); }
        public void onDisplayFailed() { print("onDisplayFailed"); }
        public void onPrerollDisplayed() { print("onPrerollDisplayed"); }
        public void onSessionStarted() { print("onSessionStarted"); }
        public void onTimerElapsed(long elapsed, long duration) { print("onTimerElapsed " + elapsed + "/" + duration); }
        public void onSessionFinished(VoxelEvent event, long duration) { print("onSessionFinished " + event); }
        public void onPostrollDisplayed() { print("onPostrollDisplayed"); }
        public void onInstallRequested() { print("onInstallRequested"); }
        public void onAdClosed() { print("onAdClosed"); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(connectivityReceiver, new IntentFilter(VoxelSDK.ACTION_CONNECTIVITY_CHANGED));
        VoxelSDK.setLoggingEnabled(true);
        print("device supported: " + VoxelSDK.isDeviceSupported());
        VoxelSDK.initialize(this, "demo-token", "demo-secret");
    }

    /**
     * Package-private so the test runner prints its own lines with the same prefix.
     */
    static void print(String line) {
        System.out.println("[app] " + line);
    }
}
