package org.calnenor.pmjay.activity.utility;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's stored settings and login, in its SharedPreferences. */
public class SharedPreferenceData {
    public static final String PREFERENCES = "PMJAY";
    private final SharedPreferences preferences;

    private SharedPreferenceData(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Android keeps one SharedPreferences a file, so a wrapper a call reads and writes the same store. */
    public static SharedPreferenceData getInstance(Context context) {
        return new SharedPreferenceData(context);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean containsKey(String key) {
        return preferences.contains(key);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void remove(String... keys) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }
}
