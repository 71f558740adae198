/*
 * Tests VoxelSDK start-up against the test server. The tests cover caching of the static assets
 * and the connectivity check that ranks datacenters and reports their latency. They also cover the
 * ways the SDK ends up not connectable, and preloading campaigns with their creatives and icon.
 */
package com.belriza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import android.net.ConnectivityManager;

import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.ad.CampaignBasicInfo;
import com.belriza.stub.AndroidHostRunner;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class VoxelSDKTest extends SdkTestBase {

    @Test
    public void initializeSetsUpTheSdkAndFetchesTheStaticAssets() throws Exception {
        assertTrue(VoxelSDK.isDeviceSupported());
        VoxelSDK.setLoggingEnabled(true);
        VoxelSDK.initialize(activity, "demo-token", "demo-secret");
        waitFor("initialized", () -> VoxelSDK.isInitialized);
        File cache = new File(activity.getCacheDir(), "voxel");
        // Each static asset is cached under its asset key in the voxel directory of the activity's
        // cache. The files appear over time, so each one is waited for.
        for (StaticAsset asset : StaticAsset.values()) {
            File file = new File(cache, asset.getAssetKey());
            waitFor(asset + " cached", file::exists);
        }
        assertTrue(VoxelSDK.getAdManager() != null && VoxelSDK.getApiClient() != null);
    }

    @Test
    public void connectivityRanksTheDatacentersThatAnswered() throws Exception {
        // Counts ACTION_CONNECTIVITY_CHANGED broadcasts. A connected start is expected to send
        // exactly one.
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

        // The latency report holds one entry per datacenter that answered. The two returned as
        // best are those same two, with the lower latency first, and each latency is at least 1.
        JSONObject reported = server.latencyReports.get(0).getJSONObject("datacenters");
        assertTrue(server.latencyReports.get(0).getBoolean("connectable"));
        assertEquals(2, reported.length());
        List<String> best = VoxelSDK.getConnectionMonitor().getBestDatacenters();
        assertEquals(new HashSet<>(Arrays.asList("eu-west", "us-east")), new HashSet<>(best));
        assertTrue(reported.getInt(best.get(0)) <= reported.getInt(best.get(1)));
        assertTrue(reported.getInt(best.get(0)) >= 1);
        assertEquals(101, VoxelSDK.getAdManager().getNextAd().getCampaignId());
    }

    @Test
    public void anUnknownTokenLeavesItNotConnectable() throws Exception {
        // With an unknown token, initialization finishes and the background task stops, but the
        // SDK is not connectable and no latency report is sent.
        VoxelSDK.initialize(activity, "unknown-token", "demo-secret");
        waitFor("init refused", () -> VoxelSDK.isInitialized && !VoxelSDK.connectionMonitor.isRunningBackgroundTask);
        assertFalse(VoxelSDK.connectionMonitor.isConnectable());
        assertTrue(server.latencyReports.isEmpty());
    }

    @Test
    public void aServerThatDisablesTheClientLeavesItNotConnectable() throws Exception {
        // With enabled set to false in the server's data, serverEnabled is cleared and
        // canRunCampaign refuses even campaign 101.
        server.data.put("enabled", false);
        VoxelSDK.initialize(activity, "demo-token", "demo-secret");
        waitFor("init", () -> VoxelSDK.isInitialized && !VoxelSDK.connectionMonitor.isRunningBackgroundTask);
        assertFalse(VoxelSDK.connectionMonitor.isConnectable());
        assertFalse(VoxelSDK.serverEnabled);
        assertFalse(VoxelSDK.canRunCampaign(101));
    }

    @Test
    public void aBroadcastThatTheNetworkIsDownSetsItNotConnectable() throws Exception {
        initializeConnected();
        // The network is marked down before the broadcast is sent, so the monitor finds it
        // disconnected when it handles the broadcast.
        AndroidHostRunner.setNetworkConnected(activity, false);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("disconnected", () -> !VoxelSDK.connectionMonitor.isConnectable());
    }

    @Test
    public void preloadCampaignCachesItsCreativesAndIcon() throws Exception {
        initializeConnected();
        List<Object> fetched = new CopyOnWriteArrayList<>();
        // Both preloads are issued at once. The recorder gets a CampaignInfo for each success.
        VoxelSDK.preloadCampaign(101, recorder(fetched));
        VoxelSDK.preloadCampaign(102, recorder(fetched));
        waitFor("both fetched", () -> fetched.size() == 2);
        File cache = new File(activity.getCacheDir(), "voxel");
        for (Object ad : fetched) {
            CampaignInfo campaign = (CampaignInfo) ad;
            for (CampaignInfo.Creative creative : campaign.getCreatives()) {
                waitFor("creative cached", () -> new File(cache, creative.getAssetKey()).exists());
            }
            waitFor("icon cached", () -> new File(cache, campaign.getAppInfo().getIcon().getAssetKey()).exists());
        }
        // Results come back in request order, 101 then 102, and campaign 101 has a single
        // creative.
        assertEquals(Arrays.asList(101L, 102L), Arrays.asList(((CampaignInfo) fetched.get(0)).getCampaignId(),
                ((CampaignInfo) fetched.get(1)).getCampaignId()));
        assertEquals(1, ((CampaignInfo) fetched.get(0)).getCreatives().size());
        assertTrue(VoxelSDK.canRunCampaign(102));
    }

    @Test
    public void preloadFailsForAnUnknownOrDisabledCampaign() throws Exception {
        initializeConnected();
        List<Object> results = new CopyOnWriteArrayList<>();
        // 999 is unknown and 103 is disabled. Each failure reports its own id, and they may arrive
        // in either order, so the test compares sets.
        VoxelSDK.preloadCampaign(999, recorder(results));
        VoxelSDK.preloadCampaign(103, recorder(results));
        waitFor("both failed", () -> results.size() == 2);
        assertEquals(new HashSet<>(Arrays.asList(999L, 103L)), new HashSet<>(results));
        assertFalse(VoxelSDK.canRunCampaign(103));
    }

    /** Records the fetched campaign, or the id that failed. */
    private static VoxelSDK.AdFetchListener recorder(List<Object> results) {
        return new VoxelSDK.AdFetchListener() {
            @Override
            public void onAdFetched(CampaignBasicInfo ad) {
                results.add(ad);
            }

            @Override
            public void onFetchFailed(long campaignId) {
                results.add(campaignId);
            }
        };
    }
}
