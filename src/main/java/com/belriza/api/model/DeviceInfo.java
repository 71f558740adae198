/*
 * Describes the device to the server. It combines a process-wide device id, which
 * initializeDeviceId must load once, with a form factor fixed when an instance is made from the
 * current configuration. toJSON adds build fields to both. Before initialization the id is null,
 * and the put then leaves the device_id key out.
 */
package com.belriza.api.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

/**
 * The device that the SDK runs on, as the server is told of it.
 */
public class DeviceInfo {
    public enum FormFactor {
        PHONE, TABLET
    }

    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    private static final String PREFERENCES = "voxel";
    private static final String KEY_DEVICE_ID = "device_id";
    /**
     * Shared by all instances and guarded by the class lock through the two synchronized methods.
     */
    private static String deviceId;

    private final FormFactor formFactor;

    private DeviceInfo(FormFactor formFactor) {
        this.formFactor = formFactor;
    }

    /**
     * Reads the device id, ANDROID_ID or else a random id kept in the app's preferences. It may
     * touch the disk, so it is called off the main thread.
     */
    public static synchronized void initializeDeviceId(Context context) {
        // Later calls return at once, so once the id is set it does not change for the life of the
        // process.
        if (deviceId != null) {
            return;
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // When the system gives no id, a random UUID is made once and stored under device_id, so
        // later launches read the same value back from preferences.
        if (id == null || id.length() == 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            id = prefs.getString(KEY_DEVICE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                // commit writes synchronously, so the id is stored before it is used.
                prefs.edit().putString(KEY_DEVICE_ID, id).commit();
            }
        }
        deviceId = id;
    }

    public static synchronized String getDeviceId() {
        return deviceId;
    }

    public static DeviceInfo getCurrentDevice(Context context) {
        int smallestWidth = context.getResources().getConfiguration().smallestScreenWidthDp;
        // smallestScreenWidthDp is the shorter side in dp in either rotation, so a device 600 dp
        // wide or more counts as a tablet in both orientations.
        return new DeviceInfo(smallestWidth >= 600 ? FormFactor.TABLET : FormFactor.PHONE);
    }

    public static Orientation getCurrentOrientation(Context context) {
        // Every orientation other than landscape, including undefined, counts as portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    public FormFactor getFormFactor() {
        return formFactor;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("device_id", getDeviceId());
        json.put("model", Build.MODEL);
        json.put("manufacturer", Build.MANUFACTURER);
        json.put("os_version", Build.VERSION.RELEASE);
        json.put("sdk_int", Build.VERSION.SDK_INT);
        json.put("form_factor", formFactor.toString().toLowerCase(Locale.ENGLISH));
        return json;
    }
}
