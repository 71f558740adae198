package com.belriza.sdk.ad;

import com.belriza.sdk.VoxelEvent;

/**
 * The interstitial dialog that VoxelSDK.displayInterstitial shows.
 */
public interface VoxelAppDialog {
    void setAdListener(AdListener listener);

    CampaignBasicInfo getCampaignInfo();

    void close();

    /**
     * Told of what happens to a displayed ad.
     */
    interface AdListener {
        void onAdDisplayed(VoxelAppDialog dialog);

        void onDisplayFailed();

        void onPrerollDisplayed();

        void onSessionStarted();

        /**
         * Reports the session timer's progress: elapsed out of duration.
         */
        void onTimerElapsed(long elapsed, long duration);

        /**
         * event tells how the session ended; see VoxelEvent.
         */
        void onSessionFinished(VoxelEvent event, long duration);

        void onPostrollDisplayed();

        void onInstallRequested();

        void onAdClosed();
    }
}
