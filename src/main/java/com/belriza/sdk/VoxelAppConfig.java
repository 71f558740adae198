package com.belriza.sdk;

import java.util.Map;

/**
 * What a VoxelAppView's session is created for: the campaign and the overrides applied to it.
 */
public class VoxelAppConfig {
    /**
     * Zero until set. The overrides may stay null; startSession passes both to createSession as
     * they are.
     */
    private long campaignId;
    private Map<String, Object> campaignOverrides;

    public long getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(long campaignId) {
        this.campaignId = campaignId;
    }

    public Map<String, Object> getCampaignOverrides() {
        return campaignOverrides;
    }

    public void setCampaignOverrides(Map<String, Object> campaignOverrides) {
        this.campaignOverrides = campaignOverrides;
    }
}
