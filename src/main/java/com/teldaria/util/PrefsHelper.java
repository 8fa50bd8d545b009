/*
 * Reads and writes settings in the app's one shared preferences file (SessionStore.PREFS_NAME,
 * the file SessionStore keeps the user in). Getters return the given default when the key is
 * missing; setters commit at once. clear takes no Context: it wipes the file that
 * SessionStore.initCommonPrefs opened.
 */
package com.teldaria.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.teldaria.config.account.SessionStore;

public class PrefsHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SessionStore.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static void clear() {
        SessionStore.getCommonPrefs().edit().clear().commit();
    }
}
