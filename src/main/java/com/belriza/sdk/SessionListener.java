package com.belriza.sdk;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;

/**
 * Told by a VoxelAppView of its session and its preroll video.
 */
public interface SessionListener {
    /**
     * Called on the main thread once the preroll video is prepared and playing.
     */
    void onVideoStarted();

    void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo);

    /**
     * errorCode is -1 when the server was not reached or its reply has no code.
     */
    void onSessionFailed(int errorCode, String errorMessage);

    void onSessionFinished(long duration);
}
