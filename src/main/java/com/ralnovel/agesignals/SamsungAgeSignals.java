/*
 * Checks whether the device needs age assurance and whether a Galaxy Store age-signals provider is
 * present, and fetches the signals from that provider. isAgeAssuranceRequired reads two secure
 * settings, and isProviderAvailable reads the store's manifest meta-data version.
 * requestAgeSignals calls the provider on a new background thread and turns every outcome,
 * exceptions included, into one result posted to the main thread. The methods are independent, and
 * no state is kept between calls.
 */
package com.ralnovel.agesignals;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

/**
 * Reads age signals from the Galaxy Store's content provider.
 */
public class SamsungAgeSignals {

    private static final String TAG = "SamsungAgeSignals";

    private static final String GALAXY_STORE_PACKAGE = "com.sec.android.app.samsungapps";
    /**
     * Manifest meta-data key in the Galaxy Store package that holds the provider version as a
     * float.
     */
    private static final String PROVIDER_VERSION_META_DATA =
            "com.sec.android.app.samsungapps.AccountabilityActProvider.version";
    private static final float MIN_PROVIDER_VERSION = 1.0f;

    private static final String AGE_SIGNALS_URI =
            "content://com.sec.android.app.samsungapps.provider.ASAA/settings";
    private static final String GET_AGE_SIGNAL_RESULT_METHOD = "getAgeSignalResult";

    /**
     * Bundle keys in the provider's reply; the ages and the approval date arrive as strings.
     */
    private static final String KEY_RESULT_CODE = "result_code";
    private static final String KEY_RESULT_MESSAGE = "result_message";
    private static final String KEY_USER_STATUS = "userStatus";
    private static final String KEY_AGE_LOWER = "ageLower";
    private static final String KEY_AGE_UPPER = "ageUpper";
    private static final String KEY_MOST_RECENT_APPROVAL_DATE = "mostRecentApprovalDate";

    private static final int RESULT_CODE_SUCCESS = 0;
    private static final int RESULT_CODE_FAILURE = 1;

    // gs_asaa_enable is the Galaxy Store's country flag for regulated regions; gs_location_state
    // carries the state, checked against REGULATED_STATES.
    private static final String SETTING_ASAA_ENABLE = "gs_asaa_enable";
    private static final String SETTING_LOCATION_STATE = "gs_location_state";
    private static final String ASAA_ENABLED = "1";
    private static final String[] REGULATED_STATES = {"TX"};

    /** Whether this device requires age assurance because of its state or country setting. */
    public boolean isAgeAssuranceRequired(Context context) {
        // A regulated state wins before the country flag is read: gs_location_state "TX" returns
        // true whatever gs_asaa_enable holds. Otherwise only a flag of exactly "1" returns true,
        // and an unset or unreadable setting gives null and thus false.
        String locationState = readSecureSetting(context, SETTING_LOCATION_STATE);
        for (String state : REGULATED_STATES) {
            if (state.equals(locationState)) {
                Log.i(TAG, "Age assurance required: regulated state " + locationState);
                return true;
            }
        }
        boolean required = ASAA_ENABLED.equals(readSecureSetting(context, SETTING_ASAA_ENABLE));
        Log.i(TAG, "Age assurance required by country setting: " + required);
        return required;
    }

    /** Whether this device has a Galaxy Store age-signals provider new enough to use. */
    public boolean isProviderAvailable(Context context) {
        try {
            ApplicationInfo store = context.getPackageManager().getApplicationInfo(
                    GALAXY_STORE_PACKAGE, PackageManager.GET_META_DATA);
            // Missing meta-data or a missing key leaves 0, which is below MIN_PROVIDER_VERSION;
            // for example, 1.0 passes and 0.9 does not.
            float version = 0f;
            if (store.metaData != null) {
                // metaData must not be null before calling getFloat.
                version = store.metaData.getFloat(PROVIDER_VERSION_META_DATA, 0f);
            }
            Log.i(TAG, "Galaxy Store age signals provider version " + version);
            return version >= MIN_PROVIDER_VERSION;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "Galaxy Store not installed or not visible to this app.");
            return false;
        }
    }

    /**
     * Requests age signals from the Galaxy Store. The content-provider call runs on a background
     * thread; the callback is delivered on the main thread.
     */
    public void requestAgeSignals(final Context context, final SamsungAgeSignalsCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The background thread holds the application context, so it does not keep a passed
        // Activity alive.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                postResult(mainHandler, callback, queryAgeSignals(appContext));
            }
        }, "SamsungAgeSignals").start();
    }

    private SamsungAgeSignalsResultData queryAgeSignals(Context context) {
        try {
            // Calls the provider method with no argument and no extras; the reply is a Bundle or
            // null.
            Bundle result = context.getContentResolver().call(
                    Uri.parse(AGE_SIGNALS_URI), GET_AGE_SIGNAL_RESULT_METHOD, null, null);
            if (result == null) {
                Log.w(TAG, GET_AGE_SIGNAL_RESULT_METHOD + " returned no Bundle.");
                return SamsungAgeSignalsResultData.failure("Provider returned no result");
            }
            // A reply without result_code defaults to RESULT_CODE_FAILURE, so only an explicit 0
            // counts as success. The failure message may be null.
            if (result.getInt(KEY_RESULT_CODE, RESULT_CODE_FAILURE) != RESULT_CODE_SUCCESS) {
                String message = result.getString(KEY_RESULT_MESSAGE);
                Log.i(TAG, GET_AGE_SIGNAL_RESULT_METHOD + " failed: " + message);
                return SamsungAgeSignalsResultData.failure(message);
            }
            // userStatus and the approval date pass through as raw strings; only the age bounds
            // are parsed.
            return SamsungAgeSignalsResultData.success(
                    result.getString(KEY_USER_STATUS),
                    parseAge(result.getString(KEY_AGE_LOWER)),
                    parseAge(result.getString(KEY_AGE_UPPER)),
                    result.getString(KEY_MOST_RECENT_APPROVAL_DATE));
        }
        catch (Exception e) {
            // Any exception from the call or from reading the reply becomes a failure carrying its
            // toString, so the callback still fires.
            Log.e(TAG, GET_AGE_SIGNAL_RESULT_METHOD + " threw: " + e);
            return SamsungAgeSignalsResultData.failure(e.toString());
        }
    }

    /**
     * Null or empty gives null. Surrounding spaces are trimmed, so " 13 " gives 13, while "13+"
     * fails to parse and also gives null.
     */
    private static Integer parseAge(String ageValue) {
        if (ageValue == null || ageValue.isEmpty()) return null;
        try {
            return Integer.valueOf(ageValue.trim());
        }
        catch (NumberFormatException e) {
            Log.w(TAG, "Unparseable age bound: " + ageValue);
            return null;
        }
    }

    /**
     * Returns null both when the setting is unset and when reading it throws, so callers cannot
     * tell the two apart.
     */
    private static String readSecureSetting(Context context, String name) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), name);
        }
        catch (Exception e) {
            Log.w(TAG, "Could not read " + name + ": " + e);
            return null;
        }
    }

    /**
     * Runs the callback on the main thread after queryAgeSignals has finished on the worker
     * thread.
     */
    private void postResult(Handler handler, final SamsungAgeSignalsCallback callback,
            final SamsungAgeSignalsResultData result) {
        handler.post(new Runnable() {
            @Override public void run() {
                callback.onResult(result);
            }
        });
    }
}
