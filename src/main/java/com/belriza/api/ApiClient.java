/*
 * Sends every request to the ad server as a JSON POST through one pooled HTTP client. Token,
 * secret key, bundle id, connectivity and device are held through setters and read by post on each
 * request, so they take effect only for requests made after they are set. Each request method
 * builds its own body, and post adds the shared fields, signs the serialized text in a header and
 * sends it to the base URL plus a path. A non-200 status, an unparseable reply or a JSON build
 * error becomes an IOException, except in reportEvent, which logs the failure instead.
 */
package com.belriza.api;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.api.model.InitResponse;
import com.belriza.util.LogHelper;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's client of the Voxel ad server: JSON over HTTP. Every request carries the app's token,
 * bundle id, device and connectivity, and is signed with the secret key.
 */
public class ApiClient {
    private static final String TAG = ApiClient.class.getSimpleName();

    /**
     * The server's address, unless the system property voxel.api_url names another.
     */
    public static final String DEFAULT_API_URL = "https://api.belriza.com/voxel/v2";
    /**
     * Carries the hex HMAC of the exact body text sent, so the body must not change after it is
     * signed.
     */
    public static final String SIGNATURE_HEADER = "X-Voxel-Signature";

    private final HttpClient httpClient;
    private String token;
    private String secretKey;
    private String bundleId;
    private String connectivity;
    private DeviceInfo deviceInfo;

    public ApiClient() {
        // One client is shared by all requests. Its pool allows up to 20 connections per route and
        // 40 in total, and further concurrent calls wait for a free connection.
        httpClient = HttpClients.custom().setMaxConnPerRoute(20).setMaxConnTotal(40).build();
    }

    public static String getApiUrl() {
        // Read on every request, so setting the property later redirects the following calls
        // without building a new client.
        return System.getProperty("voxel.api_url", DEFAULT_API_URL);
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setConnectivity(String connectivity) {
        this.connectivity = connectivity;
    }

    /**
     * The device is passed in here. post adds the stored device only when the body has none, so
     * this one is the one sent.
     */
    public InitResponse init(DeviceInfo device, String version, DeviceInfo.Orientation orientation) throws IOException {
        try {
            JSONObject body = new JSONObject();
            body.put("version", version);
            // The enum name is lower-cased with a fixed locale, so PORTRAIT becomes portrait
            // whatever the device's language.
            body.put("orientation", orientation.toString().toLowerCase(Locale.ENGLISH));
            body.put("device", device.toJSON());
            return new InitResponse(post("/init", body));
        } catch (JSONException e) {
            throw new IOException("Bad init reply", e);
        }
    }

    /**
     * Sends the connectable flag and the datacenter map as a JSON object with the same keys and
     * values. The reply is not used.
     */
    public void latencyComplete(boolean connectable, Map<String, Integer> datacenters) throws IOException {
        try {
            JSONObject body = new JSONObject();
            body.put("connectable", connectable);
            body.put("datacenters", new JSONObject(datacenters));
            post("/latency", body);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * @return the campaign that the server gives for the parameters, or null when it has no ad
     */
    public CampaignInfo requestAd(Map<String, Object> params) throws IOException {
        // optJSONObject gives null when the key is missing or is not an object, which becomes the
        // null result. HTTP and parse errors still throw from post.
        JSONObject campaign = post("/ad", new JSONObject(params)).optJSONObject("campaign");
        try {
            return campaign != null ? new CampaignInfo(campaign) : null;
        } catch (JSONException e) {
            throw new IOException("Bad campaign", e);
        }
    }

    /**
     * Sends an event; a failure is only logged.
     */
    public void reportEvent(Map<String, Object> attributes) {
        try {
            // Only IOException is caught, so runtime errors still propagate to the caller.
            post("/event", new JSONObject(attributes));
        } catch (IOException e) {
            LogHelper.w(TAG, "Could not report event " + attributes.get("event"), e);
        }
    }

    /**
     * Creates a streamed session of the campaign on the best of the given datacenters.
     *
     * @return the server's reply: success, session_id, session_token and the app_info and campaign
     * on success, error_code and error_message otherwise
     */
    public JSONObject createSession(long campaignId, Map<String, Object> overrides, List<String> datacenters)
            throws IOException {
        try {
            JSONObject body = new JSONObject();
            body.put("campaign_id", campaignId);
            // overrides is optional: when it is null, the key is left out of the body.
            if (overrides != null) {
                body.put("overrides", new JSONObject(overrides));
            }
            // The datacenters keep the order in which they were given.
            body.put("datacenters", new JSONArray(datacenters));
            return post("/session", body);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void endSession(String sessionId, String sessionToken) throws IOException {
        post("/session/end", sessionBody(sessionId, sessionToken));
    }

    /**
     * isFinal is sent as the final flag, and stats becomes a nested JSON object next to the
     * session id and token.
     */
    public void updateSessionMetrics(String sessionId, String sessionToken, boolean isFinal, Map<String, Object> stats)
            throws IOException {
        try {
            JSONObject body = sessionBody(sessionId, sessionToken);
            body.put("final", isFinal);
            body.put("stats", new JSONObject(stats));
            post("/metrics", body);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject sessionBody(String sessionId, String sessionToken) throws IOException {
        try {
            JSONObject body = new JSONObject();
            body.put("session_id", sessionId);
            body.put("session_token", sessionToken);
            return body;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The shared fields are written into the caller's own body object. With org.json, a put with a
     * null value removes the key, so an unset token, bundle id or connectivity is simply absent.
     */
    private JSONObject post(String path, JSONObject body) throws IOException {
        String text;
        try {
            body.put("token", token);
            body.put("bundle_id", bundleId);
            body.put("connectivity", connectivity);
            if (!body.has("device") && deviceInfo != null) {
                body.put("device", deviceInfo.toJSON());
            }
            text = body.toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }

        // The signature is computed over text, the same string sent as the entity.
        // ContentType.APPLICATION_JSON encodes it in UTF-8, so both sides hash the same bytes.
        HttpPost request = new HttpPost(getApiUrl() + path);
        request.setEntity(new StringEntity(text, ContentType.APPLICATION_JSON));
        request.setHeader(SIGNATURE_HEADER, sign(text, secretKey));
        HttpResponse response = httpClient.execute(request);
        // The reply is read before the status check so that the error message can include it. A
        // response without an entity reads as an empty string.
        String reply = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
        int status = response.getStatusLine().getStatusCode();
        if (status != 200) {
            throw new IOException("HTTP " + status + " from " + path + ": " + reply);
        }
        try {
            // Even a 200 reply must be a JSON object; any other reply fails here as an
            // IOException.
            return new JSONObject(reply);
        } catch (JSONException e) {
            throw new IOException("Bad reply from " + path, e);
        }
    }

    /**
     * The hex HMAC-SHA256 of the text under the key.
     */
    public static String sign(String text, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((key != null ? key : "").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lower-case hex digits, so the 32-byte HMAC-SHA256 gives a
            // 64-character string. A negative byte prints as its low 8 bits, so -1 gives ff.
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // Both an unknown algorithm and a key error are GeneralSecurityException, rethrown
            // unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
