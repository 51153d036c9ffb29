/*
 * Reads and writes strings in one private preferences file named umsmpospi. put uses apply, which
 * updates the in-memory copy at once and writes to disk in the background, so a get right after a
 * put sees the new value.
 */
package com.chinaums.mposplugin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 插件自己的 SharedPreferences
 */
public class PreferenceUtil {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("umsmpospi", Context.MODE_PRIVATE);
    }

    public static String get(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void put(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }
}
