package com.belriza.api.model;

/**
 * The advertised app's icon on the server.
 */
public class AppIcon {
    private final String url;

    public AppIcon(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    /**
     * The cache file name for the icon, derived from its URL by CampaignInfo.assetKey.
     */
    public String getAssetKey() {
        return CampaignInfo.assetKey(url);
    }
}
