// Stand-in for the InMobi ad SDK (an ad service, not rebuilt): it logs each call through android.util.Log.
package com.inmobi.commons;

import android.app.Activity;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

public final class InMobi {
    public static final String TAG = "InMobi";

    public enum LOG_LEVEL {
        NONE, DEBUG, VERBOSE
    }

    private InMobi() {}

    /** Logs a call of the SDK's, with its map arguments in key order. */
    public static void log(String call, Map<?, ?> params) {
        Log.i(TAG, params == null ? call : call + " " + new TreeMap<Object, Object>(params));
    }

    /**
     * The property id is only logged, neither checked nor stored, whereas the SDK's initialize
     * sets the SDK up for that property.
     */
    public static void initialize(Activity activity, String propertyId) {
        log("initialize " + propertyId, null);
    }

    public static void setLogLevel(LOG_LEVEL level) {
        log("setLogLevel " + level, null);
    }

    /**
     * The targeting setters below keep nothing, while the SDK holds these values to send with
     * later ad requests.
     */
    public static void setGender(GenderType gender) {
        log("setGender " + gender, null);
    }

    public static void setIncome(int income) {
        log("setIncome " + income, null);
    }

    public static void setAreaCode(String areaCode) {
        log("setAreaCode " + areaCode, null);
    }

    public static void setInterests(String interests) {
        log("setInterests " + interests, null);
    }

    public static void setEthnicity(EthnicityType ethnicity) {
        log("setEthnicity " + ethnicity, null);
    }

    public static void setAge(int age) {
        log("setAge " + age, null);
    }

    public static void setLanguage(String language) {
        log("setLanguage " + language, null);
    }

    public static void setMaritalStatus(MaritalStatus status) {
        log("setMaritalStatus " + status, null);
    }

    public static void setPostalCode(String postalCode) {
        log("setPostalCode " + postalCode, null);
    }

    public static void setSexualOrientation(SexualOrientation orientation) {
        log("setSexualOrientation " + orientation, null);
    }

    public static void setHasChildren(HasChildren hasChildren) {
        log("setHasChildren " + hasChildren, null);
    }

    public static void setEducation(EducationType education) {
        log("setEducation " + education, null);
    }

    public static void setDeviceIDMask(int mask) {
        log("setDeviceIDMask " + mask, null);
    }

    public static void setDateOfBirth(Calendar dateOfBirth) {
        log("setDateOfBirth " + new SimpleDateFormat("yyyy-MM-dd").format(dateOfBirth.getTime()), null);
    }

    public static void setLocationWithCityStateCountry(String city, String state, String country) {
        log("setLocationWithCityStateCountry " + city + "," + state + "," + country, null);
    }
}
