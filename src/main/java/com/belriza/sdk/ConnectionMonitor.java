/*
 * Tracks whether the SDK can reach its servers and ranks datacenters by measured latency.
 * startMonitoring registers a connectivity receiver whose events, like the first call, go through
 * checkConnectivity; that method moves itself onto the main thread and starts
 * CheckConnectivityTask. The task fetches init data from the API when the cached test-machine list
 * is missing or older than five minutes, applies the server flags and campaigns, then starts
 * native latency tests. Each result comes back through onLatencyTestComplete, which averages per
 * datacenter, ranks the acceptable ones, updates the connectable state and reports the ranking to
 * the server on another background task.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.api.model.InitResponse;
import com.belriza.api.model.InitResponse.TestMachine;
import com.belriza.util.LogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@TargetApi(8)
public class ConnectionMonitor {
    private static final String TAG = ConnectionMonitor.class.getSimpleName();
    private static final int MIN_TEST_TIME = 250; // minimum from starting test to having latency results. Test may be until all complete or this point if some are 0
    /**
     * Five minutes in milliseconds; within this window a check reuses the cached testMachines
     * instead of calling init again.
     */
    private static final int TEST_MACHINES_CACHE_TIME = 300 * 1000;
    /**
     * A datacenter whose average latency is above this many milliseconds is left out of
     * bestDatacenters.
     */
    private static final int MAX_ALLOWED_LATENCY = 150;

    /**
     * Null until an init response with test machines arrives; startLatencyTest does nothing while
     * it is null.
     */
    protected List<TestMachine> testMachines;
    protected List<String> bestDatacenters = new ArrayList<String>();
    protected boolean firstOnline;
    /**
     * Lowest single non-zero latency of the last completed test, or Integer.MAX_VALUE when no
     * machine reported one.
     */
    protected int minimumLatency;

    /**
     * True from the start of a latency test until setConnectable runs; it blocks overlapping tests
     * and makes late results be ignored.
     */
    protected boolean isChecking = false;
    protected boolean isConnectable = false;
    protected boolean isRunningBackgroundTask;

    /**
     * Start time of the current test; the timeout runnable compares against it to tell whether its
     * own test is still the current one.
     */
    private long startTime;
    private int numTestsCompleted;
    private int numTestsTotal;
    /**
     * Zero forces the next check to call init again, whatever the cache time.
     */
    protected long testMachinesFetchTime;
    /**
     * Non-zero native handles of the current test; filled on the task's background thread and
     * drained on completion, so both sides lock on this list.
     */
    private List<Integer> latencyTesters = new ArrayList<Integer>();

    private Handler handler = new Handler(Looper.getMainLooper());
    private Context monitoredContext;

    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager manager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    LogHelper.i(TAG, "Network changed, connectable");
                    // removeCallbacks drops every queued instance of the runnable, including the
                    // 10-second retry after a server failure, so only this 100 ms check stays
                    // pending.
                    handler.removeCallbacks(checkConnectivityRunnable);
                    handler.postDelayed(checkConnectivityRunnable, 100);
                    checkConnectivity();
                } else {
                    LogHelper.i(TAG, "Network disconnected");
                    // Besides clearing the flag, this ends any running test, since setConnectable
                    // also resets isChecking.
                    setConnectable(false);
                }
            }
        }
    };

    private Runnable checkConnectivityRunnable = new Runnable() {
        @Override
        public void run() {
            checkConnectivity();
        }
    };

    /**
     * The context is kept so stopMonitoring can unregister the receiver from the same one.
     */
    public void startMonitoring(Context context) {
        monitoredContext = context;
        context.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        checkConnectivity();
    }

    /**
     * Does nothing if monitoring was never started or was already stopped.
     */
    public void stopMonitoring() {
        if (monitoredContext != null) {
            monitoredContext.unregisterReceiver(networkChangeReceiver);
            monitoredContext = null;
        }
    }

    public boolean isConnectable() {
        return isConnectable;
    }

    /**
     * Returns the live list that each completed test clears and refills in place.
     */
    public List<String> getBestDatacenters() {
        return bestDatacenters;
    }

    public int getMinimumLatency() {
        return minimumLatency;
    }

    /**
     * isChecking is cleared even when the value does not change, which ends the current test
     * window; the broadcast goes out only on a change, so true followed by true sends nothing.
     */
    protected void setConnectable(boolean connectable) {
        boolean changed = connectable != isConnectable;
        isConnectable = connectable;
        isChecking = false;

        if (changed) { // if changed, notify
            Intent intent = new Intent();
            intent.setAction(VoxelSDK.ACTION_CONNECTIVITY_CHANGED);
            VoxelSDK.getAppContext().sendBroadcast(intent);
        }
    }

    protected void checkConnectivity() {
        // Calls from other threads are reposted to the main looper, so the AsyncTask is always
        // started from the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    checkConnectivity();
                }
            });
            return;
        }

        isRunningBackgroundTask = true;
        new CheckConnectivityTask().execute();

        // also update connectivity type while we're at it
        ConnectivityManager manager = (ConnectivityManager) VoxelSDK.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo throws SecurityException without the network-state permission; the
        // connectivity type is then just left unchanged.
        try {
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null) {
                // Locale.ENGLISH keeps the lowercase form stable on every device locale, so "WIFI"
                // always becomes "wifi".
                VoxelSDK.getApiClient().setConnectivity(
                        info.getTypeName().toLowerCase(Locale.ENGLISH));
            }
        } catch (SecurityException e) {}
    }

    protected void startLatencyTest() {
        if (isChecking || testMachines == null) {
            return;
        }

        isChecking = true;
        startTime = System.currentTimeMillis();
        numTestsCompleted = 0;
        // Every machine counts toward the total, including those whose native start returned a
        // zero handle.
        numTestsTotal = testMachines.size();

        synchronized (latencyTesters) {
            latencyTesters.clear();
            for (TestMachine machine : testMachines) {
                // Clearing the old result matters because the averaging treats 0 as "no result"
                // and skips that machine.
                machine.setLatency(0);
                int handle = native_cm_latency_test(machine.getDatacenter(), machine.getHost(),
                        machine.getPort());
                if (handle != 0) {
                    latencyTesters.add(handle);
                }
            }

            // auto cancel in 500 ms if the tests don't report back
            final long testStartTime = startTime;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A null host matches no machine, so this timeout call skips the MIN_TEST_TIME
                    // wait and forces averaging with whatever results have arrived; it is ignored
                    // if the test already finished, since isChecking is then false, or if a newer
                    // test has started since.
                    if (testStartTime == startTime) {
                        onLatencyTestComplete(null, null, 0);
                    }
                }
            }, 500);
        }
    }

    /**
     * Records one machine's result, or, with a null host from the timeout, just forces the final
     * evaluation; once isChecking is false every further call is ignored.
     */
    public void onLatencyTestComplete(String datacenter, String host, int latency) {
        if (!isChecking)
            return;

        // determine which machine this update is for, if it fails leave null
        TestMachine machine = null;
        for (TestMachine c : testMachines) {
            // A null host never equals a machine's host, so the timeout call matches nothing and
            // counts no result.
            if (c.getHost().equals(host)) {
                machine = c;
                break;
            }
        }

        if (machine != null) {
            numTestsCompleted++;
            machine.setLatency(latency);
        } else if (host != null) {
            LogHelper.e(TAG, "Could not find machine for host: " + host + ", dc: "
                    + datacenter);
            LogHelper.i(TAG, "All machines: " + testMachines);
            return;
        }

        // With three machines, two results arriving 120 ms after the start return here; the third
        // result, or any result after 250 ms, goes on to evaluation.
        if (System.currentTimeMillis() - startTime < MIN_TEST_TIME
                && numTestsCompleted < numTestsTotal) {
            // return early unless we're over the min test time, or no more tests left
            return;
        }

        // find datacenters
        Set<String> datacenterSet = new HashSet<String>();
        int minLatency = Integer.MAX_VALUE;
        for (TestMachine test : testMachines) {
            datacenterSet.add(test.getDatacenter());
        }
        // The HashSet gives no fixed order; the list is only used for indexing, and the sort below
        // decides the ranking.
        List<String> datacenters = new ArrayList<String>(datacenterSet);

        int[] totals = new int[datacenters.size()];
        int[] amount = new int[datacenters.size()];
        for (TestMachine test : testMachines) {
            if (test.getLatency() == 0) {
                continue;
            }

            int datacenterIndex = datacenters.indexOf(test.getDatacenter());
            totals[datacenterIndex] += test.getLatency();
            amount[datacenterIndex]++;
            if (test.getLatency() < minLatency)
                minLatency = test.getLatency();
        }

        // average, discard all above acceptable threshold
        // don't use ones with no latency test at all since they're never tested
        // 0 means result was negative, untestable
        List<LatencyEntry> datacentersAverage = new ArrayList<LatencyEntry>();
        for (int i = 0; i < datacenters.size(); i++) {
            if (amount[i] == 0 || totals[i] == 0) // no results for this datacenter
                continue;

            // Integer division truncates: results of 40 and 61 ms in one datacenter average to 50.
            int avg = totals[i] / amount[i];
            if (avg <= MAX_ALLOWED_LATENCY) { // discard all above threshold
                LatencyEntry entry = new LatencyEntry();
                entry.datacenter = datacenters.get(i);
                entry.latency = avg;
                datacentersAverage.add(entry);
            }
        }

        // sort datacenters by latency
        Collections.sort(datacentersAverage);

        bestDatacenters.clear();
        Map<String, Integer> datacentersMap = new HashMap<String, Integer>();
        for (LatencyEntry entry : datacentersAverage) {
            bestDatacenters.add(entry.datacenter);
            datacentersMap.put(entry.datacenter, entry.latency);
        }

        // For results x: 40 and 60, y: 200, and z: no result, x averages 50 and is kept, y is over
        // 150 and dropped, z is skipped, and minimumLatency becomes 40.
        minimumLatency = minLatency;

        LogHelper.v(TAG, "preferred datacenters: " + bestDatacenters);
        // An empty ranking, meaning no datacenter had an acceptable average, marks the client not
        // connectable.
        setConnectable(!bestDatacenters.isEmpty());

        if (!isConnectable) {
            testMachinesFetchTime = 0; // force re-init when reconnected
        }

        // The handles are freed only after the test ends, on the main thread; this test's handles
        // are taken under the same lock used when they were created, so a newer test keeps its own.
        final List<Integer> finishedTesters;
        synchronized (latencyTesters) {
            finishedTesters = new ArrayList<Integer>(latencyTesters);
            latencyTesters.clear();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // release the native testers on the main thread
                for (int tester : finishedTesters) {
                    native_cm_latency_destroy(tester);
                }
            }
        });

        // The map holds only the ranked datacenters with their averages and is never null here.
        new PostTestCompletionTask().execute(datacentersMap);
    }

    private native int native_cm_latency_test(String datacenter, String host, int port);

    private native void native_cm_latency_destroy(int testerHandle);

    /**
     * Sorts by ascending average latency; equal latencies fall back to datacenter name order, so
     * 50 ms "b" and 50 ms "a" give a, then b.
     */
    static class LatencyEntry implements Comparable<LatencyEntry> {
        String datacenter;
        int latency;

        @Override
        // return negative if this comes first
        public int compareTo(LatencyEntry entry) {
            if (latency == entry.latency) {
                return datacenter.compareTo(entry.datacenter);
            }
            return (latency < entry.latency) ? -1 : 1;
        }
    }

    /**
     * Runs the init call off the main thread, then starts the latency test from the same
     * background thread.
     */
    private class CheckConnectivityTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // do initial check to determine which server is best
            if (testMachines == null
                    || System.currentTimeMillis() - testMachinesFetchTime > TEST_MACHINES_CACHE_TIME) {

                InitResponse response;
                try {
                    response = VoxelSDK.getApiClient()
                            .init(DeviceInfo.getCurrentDevice(VoxelSDK.getAppContext()),
                                    VoxelSDK.VERSION,
                                    DeviceInfo.getCurrentOrientation(VoxelSDK.getAppContext()));
                } catch (IOException e) {
                    // Any init failure marks the client not connectable and leaves the cache as it
                    // was, so the next check tries again.
                    setConnectable(false);
                    LogHelper.v(TAG, "Could not initialize");
                    return null;
                } catch (Exception e) {
                    setConnectable(false);
                    LogHelper.v(TAG, "Could not initialize", e);
                    return null;
                }

                if (!response.isSuccess()) {
                    // A response that is not successful schedules another full check in ten
                    // seconds; a network change in the meantime replaces that retry.
                    handler.postDelayed(checkConnectivityRunnable, 10 * 1000);
                    setConnectable(false);
                    LogHelper.v(TAG, "Server failed, checking later");
                    return null;
                }

                // These flags are stored before the enabled check, so a disabled response is still
                // reflected in VoxelSDK.
                VoxelSDK.blurEnabled = response.isBlurEnabled();
                VoxelSDK.serverEnabled = response.isEnabled();
                VoxelSDK.fetchAds = response.isAdFetchingEnabled();

                if (!response.isEnabled()) {
                    setConnectable(false);
                    LogHelper.v(TAG, "Server disabled client");
                    return null;
                }

                VoxelSDK.getAdManager().setDisabledCampaigns(response.getDisabledCampaigns());

                for (CampaignInfo info : response.getCampaigns()) {
                    VoxelSDK.getAdManager().addCampaign(info);
                }


                List<TestMachine> allTestMachines = response.getTestMachines();
                // The fetch time is set even when the test is skipped; if testMachines is still
                // null, the next check fetches again anyway.
                testMachinesFetchTime = System.currentTimeMillis();

                if (!response.shouldTestLatency()) { // server says no latency test is needed
                    setConnectable(true);
                    LogHelper.d(TAG, "Server indicates latency test should be skipped");
                    return null;
                }

                // An empty list keeps any earlier testMachines, though this check ends without a
                // test.
                if (allTestMachines == null || allTestMachines.size() == 0) {
                    setConnectable(false);
                    LogHelper.d(TAG, "Server did not return any test machines");
                    return null;
                }

                testMachines = allTestMachines;
            }

            // Reached with either the cached list or a fresh one.
            if (testMachines != null) { // should never be null at this point, but just incase
                startLatencyTest();
                isRunningBackgroundTask = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground, whichever path returned.
            isRunningBackgroundTask = false;
        }
    }

    /**
     * Reports the ranked averages and the connectable state as read when the task runs.
     */
    private class PostTestCompletionTask extends AsyncTask<Map<String, Integer>, Void, Void> {
        @Override
        protected Void doInBackground(Map<String, Integer>... datacentersMap) {
            if (datacentersMap[0] != null) {
                try {
                    // An IOException is ignored, so the report is sent at most once and never
                    // retried.
                    VoxelSDK.getApiClient().latencyComplete(isConnectable, datacentersMap[0]);
                } catch (IOException e) {
                    // suppressed response
                }
            }

            return null;
        }
    }
}
