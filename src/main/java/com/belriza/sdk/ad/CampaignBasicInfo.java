package com.belriza.sdk.ad;

/**
 * What an app is told of a fetched campaign.
 */
public interface CampaignBasicInfo {
    /**
     * The id of the campaign the displayed ad belongs to.
     */
    long getCampaignId();
}
