/*
 * Wraps the app's private shared preferences file named "Preferences" for reading and writing
 * strings.
 */
package com.zennevex.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
    private final SharedPreferences mSp;

    private PreferencesManager(Context context) {
        mSp = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    public static PreferencesManager getInstance(Context context) {
        // Each call builds a new wrapper instead of caching one; every wrapper reads the same
        // named preferences file.
        return new PreferencesManager(context);
    }

    public String getStringValue(String key) {
        // A key that has never been set returns null.
        return getStringValue(key, null);
    }

    public String getStringValue(String key, String defValue) {
        return mSp.getString(key, defValue);
    }

    public void setStringValue(String key, String value) {
        // apply writes to disk asynchronously, but reads in the same process see the new value at
        // once.
        mSp.edit().putString(key, value).apply();
    }
}
