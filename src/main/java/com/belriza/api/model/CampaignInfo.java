/*
 * Wraps the server's campaign JSON and reads most settings from it on each call through get, which
 * looks in the overrides map first and then in the JSON. The typed helpers accept native JSON
 * types or strings, so an override given as text such as "5" or "true" still parses. The creatives
 * and app info are parsed once in the constructor. The campaign id comes from the JSON only, never
 * from overrides, and equality and hashing rest on it alone.
 */
package com.belriza.api.model;

import com.belriza.sdk.ad.CampaignBasicInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A campaign as the server describes it. Overrides, when set, apply over the campaign's own values
 * of the same names.
 */
public class CampaignInfo implements CampaignBasicInfo {
    public enum PrerollType {
        NONE, STATIC, VIDEO
    }

    public enum PostrollType {
        NONE, STATIC
    }

    private final JSONObject json;
    private final List<Creative> creatives = new ArrayList<Creative>();
    private final AppInfo appInfo;
    /**
     * setOverrides replaces this map rather than merging it. The reference is kept and read on
     * every getter call, so later changes to the map show through.
     */
    private Map<String, Object> overrides;

    public CampaignInfo(JSONObject json) throws JSONException {
        this.json = json;
        JSONArray array = json.optJSONArray("creatives");
        // getJSONObject throws when an entry is not an object, which fails the whole constructor.
        for (int i = 0; array != null && i < array.length(); i++) {
            creatives.add(new Creative(array.getJSONObject(i)));
        }
        JSONObject app = json.optJSONObject("app_info");
        appInfo = app != null ? new AppInfo(app) : null;
    }

    /**
     * A safe file name for the asset at the given URL.
     */
    public static String assetKey(String url) {
        return url.replaceFirst("^[a-zA-Z]+://", "").replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private Object get(String key) {
        // This uses containsKey rather than a null check, so an override mapped to null hides the
        // JSON value and the typed getters fall back to their defaults.
        if (overrides != null && overrides.containsKey(key)) {
            return overrides.get(key);
        }
        return json.opt(key);
    }

    private int getInt(String key, int fallback) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // A string is parsed, so "7" gives 7, while a non-numeric string throws
        // NumberFormatException. Any other type, or no value, gives the fallback. Numbers are
        // truncated, so 2.9 gives 2.
        return value instanceof String ? Integer.parseInt((String) value) : fallback;
    }

    private boolean getBoolean(String key, boolean fallback) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // parseBoolean gives true only for "true" in any letter case and false for every other
        // string, so a string value never falls back to the default.
        return value instanceof String ? Boolean.parseBoolean((String) value) : fallback;
    }

    private String getString(String key) {
        Object value = get(key);
        // JSONObject.NULL is the JSON null literal; it reads as absent, not as the text "null".
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    @Override
    public long getCampaignId() {
        return json.optLong("campaign_id");
    }

    public boolean isValid() {
        // optLong gives 0 when the id is missing, which fails the positive-id check; a valid
        // campaign also needs an app_info object.
        return getCampaignId() > 0 && appInfo != null;
    }

    public void setOverrides(Map<String, Object> overrides) {
        this.overrides = overrides;
    }

    public Map<String, Object> getOverrides() {
        return overrides;
    }

    public List<Creative> getCreatives() {
        return Collections.unmodifiableList(creatives);
    }

    /**
     * Returns the first creative of the given type in server order, or null if there is none.
     */
    public Creative getCreativeByType(String type) {
        for (Creative creative : creatives) {
            if (type.equals(creative.getType())) {
                return creative;
            }
        }
        return null;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public PrerollType getPrerollType() {
        String type = getString("preroll_type");
        // The value is upper-cased before valueOf, so "video" gives VIDEO, while an unknown name
        // throws IllegalArgumentException. The postroll type below works the same way.
        return type == null ? PrerollType.NONE : PrerollType.valueOf(type.toUpperCase(Locale.ENGLISH));
    }

    public boolean hasPreroll() {
        return getPrerollType() != PrerollType.NONE;
    }

    public PostrollType getPostrollType() {
        String type = getString("postroll_type");
        return type == null ? PostrollType.NONE : PostrollType.valueOf(type.toUpperCase(Locale.ENGLISH));
    }

    public int getPrerollCloseDelay() {
        return getInt("preroll_close_delay", 0);
    }

    public boolean getPrerollAudioEnabled() {
        return getBoolean("preroll_audio_enabled", false);
    }

    public boolean shouldDimBackground() {
        // One of the two flags here that read true when absent; the other is display_store_button.
        return getBoolean("dim_background", true);
    }

    public int getDuration() {
        return getInt("duration", 0);
    }

    public int getCloseDelay() {
        return getInt("close_delay", 0);
    }

    public boolean isRewarded() {
        return getBoolean("rewarded", false);
    }

    public String getSessionClosePosition() {
        return getString("session_close_position");
    }

    public boolean hasHotspot() {
        return getBoolean("hotspot", false);
    }

    public boolean shouldDisplayStoreButton() {
        return getBoolean("display_store_button", true);
    }

    public String getDownloadButtonText() {
        String text = getString("download_button_text");
        // Falls back to Install when neither the overrides nor the JSON give a text.
        return text != null ? text : "Install";
    }

    public String getSuccessURL() {
        return getString("success_url");
    }

    public String getStoreId() {
        return getString("store_id");
    }

    @Override
    public boolean equals(Object o) {
        // Campaigns are equal when their ids match, whatever their overrides or other fields.
        // hashCode uses the same id, so the two agree in hash sets and maps.
        return o instanceof CampaignInfo && ((CampaignInfo) o).getCampaignId() == getCampaignId();
    }

    @Override
    public int hashCode() {
        return Long.valueOf(getCampaignId()).hashCode();
    }

    @Override
    public String toString() {
        return "CampaignInfo " + getCampaignId();
    }

    /**
     * One image or video of a campaign.
     */
    public static class Creative {
        private final String type;
        private final String url;
        private final boolean forStaticPreroll;

        /**
         * All three fields use opt getters, so a missing type or url gives an empty string and a
         * missing flag gives false.
         */
        public Creative(JSONObject json) {
            type = json.optString("type");
            url = json.optString("url");
            forStaticPreroll = json.optBoolean("for_static_preroll");
        }

        public String getType() {
            return type;
        }

        public String getImageURL() {
            return url;
        }

        public boolean isForStaticPreroll() {
            return forStaticPreroll;
        }

        public String getAssetKey() {
            return assetKey(url);
        }
    }
}
