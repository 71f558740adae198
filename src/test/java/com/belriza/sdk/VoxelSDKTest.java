package com.belriza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class VoxelSDKTest extends SdkTestBase {

    @Test
    public void initializeSetsUpTheSdkAndFetchesTheStaticAssets() throws Exception {
        assertTrue(VoxelSDK.isDeviceSupported());
        VoxelSDK.setLoggingEnabled(true);
        VoxelSDK.initialize(activity, "demo-token", "demo-secret");
        waitFor("initialized", () -> VoxelSDK.isInitialized);
        File cache = new File(activity.getCacheDir(), "voxel");
        for (StaticAsset asset : StaticAsset.values()) {
            File file = new File(cache, asset.getAssetKey());
            waitFor(asset + " cached", file::exists);
        }
        assertTrue(VoxelSDK.getAdManager() != null && VoxelSDK.getApiClient() != null);
    }

    @Test
    public void connectivityRanksTheDatacentersThatAnswered() throws Exception {
        AtomicInteger changes = new AtomicInteger();
        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.incrementAndGet();
            }
        }, new IntentFilter(VoxelSDK.ACTION_CONNECTIVITY_CHANGED));

        initializeConnected();
        assertTrue(VoxelSDK.isConnectable());
        waitFor("broadcast", () -> changes.get() == 1);
        waitFor("latency report", () -> server.latencyReports.size() == 1);

        JSONObject reported = server.latencyReports.get(0).getJSONObject("datacenters");
        assertTrue(server.latencyReports.get(0).getBoolean("connectable"));
        assertEquals(2, reported.length());
        java.util.List<String> best = VoxelSDK.getConnectionMonitor().getBestDatacenters();
        assertEquals(new java.util.HashSet<>(Arrays.asList("eu-west", "us-east")), new java.util.HashSet<>(best));
        assertTrue(reported.getInt(best.get(0)) <= reported.getInt(best.get(1)));
        assertTrue(reported.getInt(best.get(0)) >= 1);
        assertEquals(101, VoxelSDK.getAdManager().getNextAd().getCampaignId());
    }
}
