/*
 * Drives one streamed session on the server and reports it to listeners. startSession requests the
 * session on a background task; the reply then either fails every listener or stores the session
 * id and token and announces the start. stop ends the session and reports how long it ran. The
 * requested and stopped flags keep each step to one run, and they let a stop that arrives during
 * the request end the session once the reply comes. Blur and audio only change the surface colour
 * and the preroll video's volume.
 */
package com.belriza.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.belriza.api.ApiClient;
import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.util.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The view of a streamed session. The session is created and ended through the ApiClient; the
 * remote app's picture and sound come from a renderer that is not part of this SDK, so the view
 * shows a plain surface, which blur and audio only mark.
 */
public class VoxelAppView extends FrameLayout {
    private static final String TAG = VoxelAppView.class.getSimpleName();
    private static final int SURFACE_COLOR = Color.rgb(32, 32, 32);
    private static final int BLURRED_SURFACE_COLOR = Color.rgb(96, 96, 96);

    String mSessionId;
    String mSessionToken;
    private VoxelAppConfig mAppConfig;
    private AppInfo mAppInfo;
    private CampaignInfo mCampaignInfo;
    /**
     * Copy-on-write so listeners can be added while callbacks iterate over the list.
     */
    private final List<SessionListener> mListeners = new CopyOnWriteArrayList<SessionListener>();
    private final SessionStats mSessionStats = new SessionStats();
    private boolean mSessionRequested;
    private boolean mStopped;
    /**
     * Zero until a session has started; stop uses that to decide whether there is a session to
     * end.
     */
    private long mSessionStartTime;
    /**
     * Read when a preroll video is prepared, so a change applies only to videos prepared
     * afterwards.
     */
    private boolean mAudioEnabled = true;
    private VideoView mVideoView;

    public VoxelAppView(Context context) {
        super(context);
        setBackgroundColor(SURFACE_COLOR);
    }

    public void addSessionListener(SessionListener listener) {
        mListeners.add(listener);
    }

    public void setAppConfig(VoxelAppConfig config) {
        mAppConfig = config;
    }

    public VoxelAppConfig getAppConfig() {
        return mAppConfig;
    }

    public void setAppInfo(AppInfo appInfo, CampaignInfo campaignInfo) {
        mAppInfo = appInfo;
        mCampaignInfo = campaignInfo;
    }

    public SessionStats getSessionStats() {
        return mSessionStats;
    }

    public void logSessionEvent(String event) {
        mSessionStats.addEvent(event);
    }

    public void setBlurEnabled(boolean enabled) {
        setBackgroundColor(enabled ? BLURRED_SURFACE_COLOR : SURFACE_COLOR);
    }

    public void setAudioEnabled(boolean enabled) {
        mAudioEnabled = enabled;
    }

    /**
     * @return 0 when the app's orientation matches the screen's, else 90
     */
    public int getControlRotation() {
        boolean screenLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // A missing app info counts as matching. Example: a landscape app on a portrait screen
        // gives 90.
        return mAppInfo == null || mAppInfo.isLandscape() == screenLandscape ? 0 : 90;
    }

    /**
     * Creates the session on the server, once, and tells the listeners on the main thread.
     */
    public void startSession() {
        // The flag is never cleared, so after a failure a later call does nothing.
        if (mSessionRequested || mAppConfig == null) {
            return;
        }
        mSessionRequested = true;
        final ApiClient apiClient = VoxelSDK.getApiClient();
        final ConnectionMonitor monitor = VoxelSDK.getConnectionMonitor();
        // The datacenter list is copied on the calling thread; without a connection monitor an
        // empty list is sent.
        final List<String> datacenters = monitor != null
                ? new ArrayList<String>(monitor.getBestDatacenters()) : new ArrayList<String>();
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    return apiClient.createSession(mAppConfig.getCampaignId(), mAppConfig.getCampaignOverrides(),
                            datacenters);
                } catch (IOException e) {
                    LogHelper.w(TAG, "Could not create session", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject reply) {
                // A null reply here stands for an IOException thrown by the request.
                onSessionReply(reply);
            }
        }.execute();
    }

    private void onSessionReply(JSONObject reply) {
        if (reply == null || !reply.optBoolean("success")) {
            // A missing reply reports code -1 with a fixed message. A reply without success
            // reports its own error_code and error_message, which are -1 and an empty string when
            // absent.
            int code = reply != null ? reply.optInt("error_code", -1) : -1;
            String message = reply != null ? reply.optString("error_message") : "Could not reach the server";
            for (SessionListener listener : mListeners) {
                listener.onSessionFailed(code, message);
            }
            return;
        }
        mSessionId = reply.optString("session_id");
        mSessionToken = reply.optString("session_token");
        // stop ran while the request was pending, so the new session is ended at once, no listener
        // hears of it, and the start time stays zero.
        if (mStopped) {
            endSession();
            return;
        }
        mSessionStartTime = System.currentTimeMillis();
        try {
            JSONObject campaign = reply.optJSONObject("campaign");
            // Campaign data given through setAppInfo wins; the reply's campaign fills in only when
            // none was set. If parsing throws, both stay as they were and listeners may get nulls.
            if (mCampaignInfo == null && campaign != null) {
                mCampaignInfo = new CampaignInfo(campaign);
                mAppInfo = mCampaignInfo.getAppInfo();
            }
        } catch (JSONException e) {
            LogHelper.w(TAG, "Bad campaign in session reply", e);
        }
        mSessionStats.put("session_id", mSessionId);
        for (SessionListener listener : mListeners) {
            listener.onSessionStarted(mAppInfo, mCampaignInfo);
        }
    }

    /**
     * Ends the session, and tells the listeners how long it ran.
     */
    public void stop() {
        if (mStopped) {
            return;
        }
        mStopped = true;
        // Only a session that has started is ended here; one still being requested is ended by
        // onSessionReply. The duration is in milliseconds of wall-clock time.
        if (mSessionStartTime > 0) {
            endSession();
            long duration = System.currentTimeMillis() - mSessionStartTime;
            for (SessionListener listener : mListeners) {
                listener.onSessionFinished(duration);
            }
        }
    }

    private void endSession() {
        final ApiClient apiClient = VoxelSDK.getApiClient();
        // Id and token are captured now so the background task uses the values of this moment.
        final String sessionId = mSessionId;
        final String sessionToken = mSessionToken;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    apiClient.endSession(sessionId, sessionToken);
                } catch (IOException e) {
                    LogHelper.w(TAG, "Could not end session " + sessionId, e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Plays the campaign's cached video creative, and tells the listeners once it plays.
     */
    public void startVideo(CampaignInfo campaign, CampaignInfo.Creative creative) {
        // Any earlier video is stopped and removed before its replacement is added over the
        // surface.
        stopVideo();
        mVideoView = new VideoView(getContext());
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        final VideoView videoView = mVideoView;
        VoxelSDK.getAssetManager().fetchCampaignCreative(creative, new AssetManager.SimpleFetchListener() {
            @Override
            public void onFetchComplete(boolean success, AssetManager.FetchItem item) {
                // A fetch finishing after a newer startVideo or a stopVideo finds a different
                // mVideoView and is dropped.
                if (!success || videoView != mVideoView) {
                    LogHelper.w(TAG, "Preroll video not available");
                    return;
                }
                // The prepared listener is set before the path so the preparation that
                // setVideoPath starts cannot be missed.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.setVolume(mAudioEnabled ? 1f : 0f, mAudioEnabled ? 1f : 0f);
                        videoView.start();
                        for (SessionListener listener : mListeners) {
                            listener.onVideoStarted();
                        }
                    }
                });
                videoView.setVideoPath(item.getPath().getAbsolutePath());
            }
        });
    }

    public void stopVideo() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            removeView(mVideoView);
            mVideoView = null;
        }
    }
}
