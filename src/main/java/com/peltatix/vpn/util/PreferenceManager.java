/*
 * Wraps one named private SharedPreferences file with getters and setters for the first-launch
 * flag and the targeted country code. The setters use apply, so reads see the new value at once
 * while the disk write happens in the background.
 */
package com.peltatix.vpn.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings in the SharedPreferences file of the given name.
 */
public class PreferenceManager {

    private static final String IS_FIRST_TIME_LAUNCH = "isFirstTimeLaunch";
    private static final String TARGETED_COUNTRY_CODE = "targetedCountryCode";

    private SharedPreferences pref;

    public PreferenceManager(Context context, String name) {
        pref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean isFirstTimeLaunch() {
        // True until setFirstTimeLaunch(false) has been stored.
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        pref.edit().putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime).apply();
    }

    public String getTargetedCountryCode() {
        // Returns null while no country has been saved.
        return pref.getString(TARGETED_COUNTRY_CODE, null);
    }

    public void setTargetedCountryCode(String countryCode) {
        pref.edit().putString(TARGETED_COUNTRY_CODE, countryCode).apply();
    }
}
