/*
 * Each getter and setter fetches the default preferences and touches one key. Writes go through
 * apply, so later reads see the new value at once while the disk write happens in the background.
 */
package com.zenmebex.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static helper over the application's default SharedPreferences. A missing key reads as "" for
 * strings (the literal itself, so a reference compare with "" holds), false, 0 and -1 for longs.
 */
public class PrefUtil {

    private static SharedPreferences getPreferences(Context context) {
        // Resolving through the application context gives the same default file whichever activity
        // or service is passed in.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        // A stored 0 reads the same as a missing key, so 0 cannot tell a real value from an absent
        // one.
        return getPreferences(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    /**
     * -1 means "not set": callers compare the result with "-1".
     */
    public static long getLong(Context context, String key) {
        // A stored -1 cannot be told apart from a missing key.
        return getPreferences(context).getLong(key, -1);
    }

    public static void putLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static void remove(Context context, String key) {
        // After removal the getters return their defaults again; for example, getLong gives -1.
        getPreferences(context).edit().remove(key).apply();
    }
}
