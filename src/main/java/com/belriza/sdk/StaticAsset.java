package com.belriza.sdk;

import com.belriza.api.ApiClient;

/**
 * The SDK's shared images that its own views draw, kept on the server and in the asset cache.
 */
public enum StaticAsset {
    FINISH_BUTTON("voxel_finish.png"),
    DISMISS_BUTTON("voxel_dismiss.png");

    private final String fileName;

    StaticAsset(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The file name is both the cache key and the last part of the remote URL.
     */
    public String getAssetKey() {
        return fileName;
    }

    public String getRemoteURL() {
        return ApiClient.getApiUrl() + "/assets/" + fileName;
    }
}
