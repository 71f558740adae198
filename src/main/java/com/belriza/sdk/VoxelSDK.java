package com.belriza.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.belriza.api.ApiClient;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.sdk.ad.CampaignBasicInfo;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.util.LogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class VoxelSDK {
    protected static Context appContext;
    protected static ConnectionMonitor connectionMonitor;
    protected static ApiClient apiClient;
    private static boolean hasNativeLib = false;
    private static final String REQUIRED_ABI = "armeabi-v7a";
    protected static AssetManager assetManager;
    protected static AdManager adManager;
    protected static AsyncTask initializationTask;

    /**
     * Current version of the SDK.
     */
    public static final String VERSION = "2.3.3";

    private static final String TAG = VoxelSDK.class.getSimpleName();
    protected static boolean isInitialized = false;
    protected static boolean serverEnabled = true;
    protected static boolean blurEnabled = true;
    protected static boolean fetchAds = false;
    private static Handler mainHandler;

    /**
     * A broadcast action that is sent when connectivity to the Voxel ad network changes.
     */
    public static final String ACTION_CONNECTIVITY_CHANGED = "com.belriza.action.CONNECTIVITY_CHANGED";

    /**
     * Checks that the SDK will run on the current device.
     *
     * @return true if SDK can be used
     */
    public static boolean isDeviceSupported() {
        return (REQUIRED_ABI.equals(Build.CPU_ABI) || REQUIRED_ABI.equals(Build.CPU_ABI2))
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static void setLoggingEnabled(boolean enabled) {
        LogHelper.setLoggingEnabled(enabled);
    }

    /**
     * Sets up the Voxel SDK, call this as early in the application lifecycle as possible. When called from the main
     * thread, the device id is initialized in the background and setup finishes afterwards.
     * <p/>
     * This method can safely be called more than once.
     *
     * @param context application context
     * @param token   your application token
     * @param secretKey your secret key
     */
    public synchronized static void initialize(final Context context, final String token, final String secretKey) {
        // A call made while the background task is still running returns here too, so a second
        // call during asynchronous setup never starts another task and never updates the token or
        // key.
        if (isInitialized || initializationTask != null) {
            return;
        }

        // The library is loaded before the device check so a supported device with a system copy
        // of libvxlnative can still set hasNativeLib. On unsupported devices the load is attempted
        // anyway and only a warning is logged.
        loadNativeLibrary(context);
        if (!isDeviceSupported()) {
            Log.w(TAG, "Device does not support Voxel. Requires API 14 on ARMv7a");
            // Clearing serverEnabled makes every public entry point below return early or report
            // failure, even though isInitialized stays false.
            serverEnabled = false;
            return;
        }

        if (!hasNativeLib) {
            Log.e(TAG, "----------------------------------------------------");
            Log.e(TAG, "| VOXEL INTEGRATION ERROR                          |");
            Log.e(TAG, "| libvxlnative.so cannot be loaded, voxel disabled |");
            Log.e(TAG, "----------------------------------------------------");
            return;
        }

        appContext = context.getApplicationContext();

        // Off the main thread the device id is read inline and setup finishes before this method
        // returns. On the main thread the same work is split so that only finishInitialization
        // runs on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Initialize the device id on the current thread if we are not running in the main thread.
            // This will be synchronous from the caller's perspective.
            DeviceInfo.initializeDeviceId(context);
            finishInitialization(context, token, secretKey);
        } else {
            // When we are in the main thread, initialize the device id off the ui thread.
            // This will be a-synchronous from the caller's perspective.
            initializationTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    DeviceInfo.initializeDeviceId(context);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    finishInitialization(context, token, secretKey);
                    // The task reference is cleared only after finishInitialization has set
                    // isInitialized, so the guard at the top of initialize stays closed for the
                    // whole asynchronous window.
                    initializationTask = null;
                }

            }.execute();
        }
    }

    protected synchronized static void finishInitialization(Context context, String token, String secretKey) {
        Log.i(TAG, String.format("Initializing Voxel version %s, device %s", VERSION, Build.MODEL));

        // The flag is set before the collaborators below are built. A caller that passes
        // checkInitialization while this method is still running may therefore see null managers.
        isInitialized = true;
        if (apiClient == null) {
            apiClient = new ApiClient();
        }
        apiClient.setToken(token);
        apiClient.setSecretKey(secretKey);
        apiClient.setDeviceInfo(DeviceInfo.getCurrentDevice(appContext));
        apiClient.setBundleId(appContext.getPackageName());

        File assetDir = new File(appContext.getCacheDir(), "voxel");
        try {
            // Existing instances are reused so that setup after reset, or with preset
            // collaborators, keeps them. The ad manager and handler are always replaced.
            if (assetManager == null) {
                assetManager = new AssetManager(assetDir);
            }
            assetManager.fetchStaticAssets();
        } catch (FileNotFoundException e) {
            LogHelper.e(TAG, "Could not initialize assets");
        }

        // Initialize the ad manager
        adManager = new AdManager();

        mainHandler = new Handler(Looper.getMainLooper());

        if (connectionMonitor == null) {
            connectionMonitor = new ConnectionMonitor();
        }

        // Start monitoring connectivity to the Voxel network
        connectionMonitor.startMonitoring(appContext);
    }

    protected synchronized static boolean checkInitialization() {
        if (!isInitialized) {
            Log.e(TAG, "----------------------------------------------------");
            Log.e(TAG, "| VOXEL NOT INITIALIZED                            |");
            Log.e(TAG, "| VoxelSDK is not correctly initialized, disabling |");
            Log.e(TAG, "----------------------------------------------------");
            return false;
        }

        return true;
    }

    /**
     * This only nulls references. It does not stop connection monitoring, cancel
     * initializationTask, or touch serverEnabled or hasNativeLib.
     */
    protected static void reset() {
        // Sets the SDK to an uninitialized state.
        isInitialized = false;
        apiClient = null;
        connectionMonitor = null;
        assetManager = null;
        adManager = null;
        appContext = null;
    }

    /**
     * Returns true if there is a connection to the Voxel network. If we are offline at the time this is called, the SDK will
     * attempt to connect.
     *
     * @return true if the application is connected to the Voxel network
     */
    public static boolean isConnectable() {
        boolean isConnectable = false;

        // When offline this returns false but triggers a refresh, so a later call may return true
        // once connectivity has been rechecked.
        if (checkInitialization() && serverEnabled) {
            if (connectionMonitor.isConnectable()) {
                isConnectable = true;
            } else {
                refresh();
            }
        }

        return isConnectable;
    }

    /**
     * Fetches ads and re-checks connectivity.
     */
    protected static void refresh() {
        if (!checkInitialization() || !serverEnabled) {
            return;
        }

        adManager.fetch();
        connectionMonitor.checkConnectivity();
    }

    /**
     * Hints to the SDK that you want to load a particular campaign
     * <p/>
     * This function may fail if the SDK cannot be initialized or the campaign ID is not valid.
     *
     * @param campaignId id of the campaign you want to retrieve
     */

    public static void preloadCampaign(long campaignId) {
        preloadCampaign(campaignId, null);
    }

    /**
     * Hints to the SDK that you want to load a particular campaign
     * <p/>
     * This function may fail if the SDK cannot be initialized or the campaign ID is not valid.
     *
     * @param campaignId          id of the campaign you want to retrieve
     * @param preloadCampaignListener {@link com.belriza.sdk.VoxelSDK.AdFetchListener}
     */
    public static void preloadCampaign(long campaignId, AdFetchListener preloadCampaignListener) {
        if (!checkInitialization() || !serverEnabled) {
            return;
        }

        if (!connectionMonitor.isConnectable()) {
            connectionMonitor.checkConnectivity();
        }

        adManager.fetch(campaignId, preloadCampaignListener);
    }

    public static boolean canRunCampaign(long campaignId) {
        boolean canRunCampaign = false;

        if (checkInitialization() && serverEnabled) {
            // Being offline makes this return false even when the campaign is otherwise runnable.
            // The recheck only affects later calls.
            if (!connectionMonitor.isConnectable()) {
                connectionMonitor.checkConnectivity();
            } else if (!adManager.isDisabled(campaignId)) {
                canRunCampaign = true;
            }
        }

        return canRunCampaign;
    }

    /**
     * Display an interstitial in the given campaignId.
     *
     * @param activity   Activity that should be paused while the interstitial is showing.
     * @param campaignId Campaign id to display.
     * @param listener   Ad listener to be notified.
     */
    public static void displayInterstitial(final Activity activity, long campaignId, VoxelAppDialog.AdListener listener) {
        VoxelSDK.displayInterstitial(activity, campaignId, listener, null);
    }

    /**
     * Display an interstitial in the given campaignId with configuration overrides.
     *
     * @param activity          Activity that should be paused while the interstitial is showing.
     * @param campaignId        Campaign id to display.
     * @param listener          Ad listener to be notified.
     * @param campaignOverrides Overrides to apply to the campaign before showing.
     */
    public static void displayInterstitial(final Activity activity, long campaignId, final VoxelAppDialog.AdListener listener,
                                           final Map<String, Object> campaignOverrides) {
        // A cached campaign is shown directly with the overrides applied. Otherwise it is fetched
        // first, and the overrides are applied to the fetched copy in the callback.
        CampaignInfo campaign = adManager != null ? adManager.getCampaignById(campaignId) : null;
        if (campaign != null) {
            campaign.setOverrides(campaignOverrides);
            displayInterstitial(activity, campaign, listener);
        } else {
            if (!canRunCampaign(campaignId)) {
                if (listener != null) {
                    listener.onDisplayFailed();
                }
            } else {
                adManager.fetch(campaignId, new AdFetchListener() {
                    @Override
                    public void onAdFetched(CampaignBasicInfo ad) {
                        // The fetch callback is assumed to deliver a CampaignInfo. Any other
                        // CampaignBasicInfo subtype would throw ClassCastException here.
                        CampaignInfo campaignInfo = (CampaignInfo) ad;
                        campaignInfo.setOverrides(campaignOverrides);
                        displayInterstitial(activity, campaignInfo, listener);
                    }

                    @Override
                    public void onFetchFailed(long campaignId) {
                        LogHelper.w(TAG, "Could not fetch campaign " + campaignId);
                        if (listener != null) {
                            listener.onDisplayFailed();
                        }
                    }
                });
            }
        }
    }

    /**
     * All checks run on the caller's thread, but the dialog is created on the main looper. Any
     * failed check reports onDisplayFailed exactly once, provided a listener is set.
     */
    protected static void displayInterstitial(final Activity activity, final CampaignInfo campaign,
                                              final VoxelAppDialog.AdListener adListener) {
        boolean isLoaded = true;

        if (!checkInitialization() || !serverEnabled) {
            isLoaded = false;
        } else if (campaign == null) {
            LogHelper.w(TAG, "No campaign provided");
            isLoaded = false;
        } else if (VoxelAppDialogImpl.isDialogShowing()) {
            LogHelper.w(TAG, "Voxel dialog is already showing, skipping");
            isLoaded = false;
        } else if (activity.isFinishing()) {
            isLoaded = false;
        } else if (!canRunCampaign(campaign.getCampaignId())) {
            isLoaded = false;
        }

        if (!isLoaded) {
            if (adListener != null) {
                adListener.onDisplayFailed();
            }
            return;
        }

        // The dialog state and connectivity are checked again inside createSessionDialog, because
        // they can change between this post and its execution.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    VoxelAppDialogImpl showDialog = (VoxelAppDialogImpl) createSessionDialog(activity,
                            campaign.getCampaignId());
                    // This is null when connectivity dropped or another dialog began showing after
                    // the earlier checks.
                    if (showDialog == null) {
                        if (adListener != null) {
                            adListener.onDisplayFailed();
                        }
                    } else {
                        showDialog.setAdListener(adListener);
                        showDialog.showInterstitial(campaign);
                        // Let the ad manager know we've seen the campaign
                        adManager.displayedAd(campaign);
                    }
                } catch (WindowManager.BadTokenException ex) {
                    // The activity's window token can be gone by the time the post runs.
                    Log.e(TAG, "Could not display interstitial after parent activity is not active", ex);
                    if (adListener != null) {
                        adListener.onDisplayFailed();
                    }
                }
            }
        });
    }

    protected static VoxelAppDialog createSessionDialog(final Activity activity, long campaignId) {
        VoxelAppConfig appConfig = new VoxelAppConfig();
        appConfig.setCampaignId(campaignId);
        return createSessionDialog(activity, appConfig);
    }

    protected static VoxelAppDialog createSessionDialog(final Activity activity, final VoxelAppConfig appConfig) {
        VoxelAppDialogImpl dialog = null;

        if (checkInitialization() && serverEnabled && !VoxelAppDialogImpl.isDialogShowing()) {
            if (connectionMonitor.isConnectable()) {
                dialog = new VoxelAppDialogImpl(activity);
                dialog.setAppConfig(appConfig);
            }
        }

        return dialog;
    }

    protected static ApiClient getApiClient() {
        if (!checkInitialization()) {
            return null;
        }

        return apiClient;
    }

    protected static ConnectionMonitor getConnectionMonitor() {
        return connectionMonitor;
    }

    public static AssetManager getAssetManager() {
        return assetManager;
    }

    protected static AdManager getAdManager() {
        return adManager;
    }

    protected static Context getAppContext() {
        return appContext;
    }

    protected static void reportEvent(String eventName, CampaignInfo campaignInfo, Map<String, Object> attributes) {
        Map<String, Object> attrs = new HashMap<String, Object>();
        if (attributes != null) {
            attrs.putAll(attributes);
        }

        attrs.put("event", eventName);
        if (campaignInfo != null) {
            attrs.put("campaign_id", campaignInfo.getCampaignId());
        }

        // The orientation is always added and always lowercased with a fixed locale, so that
        // device locale settings cannot change the reported value.
        String orientation = DeviceInfo.getCurrentOrientation(getAppContext()).toString().toLowerCase(Locale.ENGLISH);
        attrs.put("orientation", orientation);
        // The event is sent off the calling thread. Caller-supplied attributes are copied first,
        // so "event", "campaign_id" and "orientation" override any keys with those names.
        new ReportEventTask().execute(attrs);
    }

    private static class ReportEventTask extends AsyncTask<Map<String, Object>, Void, Void> {

        @Override
        protected Void doInBackground(Map<String, Object>... attributes) {
            if (attributes.length != 0) {
                // getApiClient returns null if the SDK is not initialized when this background
                // task runs.
                VoxelSDK.getApiClient().reportEvent(attributes[0]);
            }
            return null;
        }

    }

    /**
     * Listener for ad fetch callback.
     */
    public interface AdFetchListener {
        /**
         * Ad has been fetched.
         *
         * @param ad The fetched ad.
         */
        void onAdFetched(CampaignBasicInfo ad);

        /**
         * Ad could not be fetched.
         *
         * @param campaignId Campaign ID that failed to fetch.
         */
        void onFetchFailed(long campaignId);
    }

    /**
     * The embedded copy is tried first and the system library afterwards. Either one succeeding
     * sets hasNativeLib, and the system attempt runs even after the embedded copy has loaded.
     */
    private static void loadNativeLibrary(Context context) {
        if (hasNativeLib) {
            return;
        }

        if (!isDeviceSupported()) {
            LogHelper.w(TAG, "Cannot load Voxel, cpu is not armeabi-v7a");
        }

        // Try loading from the JAR as a resource first
        String libResource = String.format("/libvxlnative.%s", REQUIRED_ABI);
        InputStream libIn = VoxelSDK.class.getResourceAsStream(libResource);

        if (libIn != null) {
            File libDir = new File(context.getCacheDir(), "voxel");
            libDir.mkdirs();

            // The version is part of the file name, so an upgrade extracts a fresh copy instead of
            // reusing an older one left in the cache.
            File libOut = new File(libDir, String.format("libvxlnative.%s.%s.jnilib", REQUIRED_ABI, VERSION));
            FileOutputStream fos = null;
            try {
                // An existing file is overwritten by the FileOutputStream. createNewFile only
                // ensures the file exists.
                libOut.createNewFile();
                fos = new FileOutputStream(libOut);

                byte[] buf = new byte[1024];
                int len;
                // This stops on a read of 0 as well as end of stream (-1).
                while ((len = libIn.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }

                fos.close();
            } catch (IOException e) {
                LogHelper.e(TAG, "Could not extract native resource", e);
                // A partial copy is deleted, so loading it below fails and the system library is
                // still tried.
                libOut.delete();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    libIn.close();
                } catch (IOException e) {
                }
            }

            try {
                System.load(libOut.getAbsolutePath());
                hasNativeLib = true;
            } catch (UnsatisfiedLinkError e) {
                LogHelper.w(TAG, "Could not load lib " + libOut, e);
            }
        } else {
            LogHelper.w(TAG, "Could not find embedded native lib");
        }

        // Also try to load from system libs
        try {
            // A failure is ignored. hasNativeLib keeps whatever the embedded attempt set.
            System.loadLibrary("vxlnative");
            hasNativeLib = true;
        } catch (UnsatisfiedLinkError e) {
        }
    }
}
