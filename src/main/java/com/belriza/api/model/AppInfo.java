/*
 * Reads the advertised app's fields from a JSON object once, at construction, into final fields.
 */
package com.belriza.api.model;

import org.json.JSONObject;

/**
 * The advertised app.
 */
public class AppInfo {
    private final String name;
    private final String bundleId;
    private final boolean landscape;
    private final float contentAspect;
    private final AppIcon icon;

    public AppInfo(JSONObject json) {
        name = json.optString("name");
        bundleId = json.optString("bundle_id");
        landscape = json.optBoolean("landscape");
        // A missing content_aspect gives 0. The other fields fall back to an empty string or false
        // through the opt getters, so absent keys never make the constructor throw.
        contentAspect = (float) json.optDouble("content_aspect", 0);
        JSONObject iconJson = json.optJSONObject("icon");
        // The icon is null when the JSON has no icon object, and getIcon then returns null.
        icon = iconJson != null ? new AppIcon(iconJson.optString("url")) : null;
    }

    public String getName() {
        return name;
    }

    public String getBundleId() {
        return bundleId;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public float getContentAspect() {
        return contentAspect;
    }

    public AppIcon getIcon() {
        return icon;
    }
}
