/*
 * Reads and writes strings in one private SharedPreferences file. A null context falls back to
 * SmartLockApp.mContext, so passing null works only after the application's onCreate has run.
 */
package com.daltenix;

import android.content.Context;

import com.zennevex.activity.SmartLockApp;

public class SharedPreferencesUtil {
    private static final String FILE_NAME = "SmartLockData";

    private static android.content.SharedPreferences Sp(Context context) {
        if (context == null) {
            context = SmartLockApp.mContext;
        }
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    // 没有该键时返回 ""
    public static String getString(Context context, String key) {
        if (key == null) {
            return "";
        }
        return Sp(context).getString(key, "");
    }

    public static boolean putString(Context context, String key, String value) {
        if (key == null) {
            return false;
        }
        // commit writes synchronously and returns whether it succeeded; a null key returns false
        // without writing.
        return Sp(context).edit().putString(key, value).commit();
    }
}
