/*
 * Keeps the logged-in user in the app's one shared preferences file, the same file PrefsHelper
 * reads and writes. initCommonPrefs opens it once from the Application; loadUser never returns
 * null (with nobody saved every field is empty); isTokenValid accepts a reply's token only when it
 * equals the saved user's token. Runs on Volley's thread as well as the main thread.
 */
package com.teldaria.config.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.teldaria.model.User;
import com.teldaria.ui.adapter.OutlineAdapter;

public class SessionStore {

    /** Name of the shared preferences file that holds the session and every setting. */
    public static final String PREFS_NAME = "common_prefs";

    private static SharedPreferences commonPrefs;

    public static void initCommonPrefs(Context context) {
        commonPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getCommonPrefs() {
        return commonPrefs;
    }

    public static User loadUser() {
        User user = new User();
        user.userId = commonPrefs.getInt("_USER_ID", 0);
        user.username = commonPrefs.getString("_USER_NAME", null);
        user.password = commonPrefs.getString("_USER_PASSWORD", null);
        user.loginName = commonPrefs.getString("_USER_LOGIN_NAME", null);
        user.loginType = commonPrefs.getInt("_USER_LOGIN_TYPE", 0);
        user.loginDate = commonPrefs.getString("_USER_LOGIN_DATE", null);
        user.token = commonPrefs.getString("_USER_TOKEN", null);
        user.status = commonPrefs.getInt("_USER_STATUS", 0);
        return user;
    }

    public static void saveUser(User user) {
        commonPrefs.edit()
                .putInt("_USER_ID", user.userId)
                .putString("_USER_NAME", user.username)
                .putString("_USER_PASSWORD", user.password)
                .putString("_USER_LOGIN_NAME", user.loginName)
                .putInt("_USER_LOGIN_TYPE", user.loginType)
                .putString("_USER_LOGIN_DATE", user.loginDate)
                .putString("_USER_TOKEN", user.token)
                .putInt("_USER_STATUS", user.status)
                .commit();
    }

    public static void clearUser() {
        commonPrefs.edit()
                .remove("_USER_ID").remove("_USER_NAME").remove("_USER_PASSWORD")
                .remove("_USER_LOGIN_NAME").remove("_USER_LOGIN_TYPE").remove("_USER_LOGIN_DATE")
                .remove("_USER_TOKEN").remove("_USER_STATUS")
                .commit();
        OutlineAdapter.clearSelection();
    }

    public static boolean isTokenValid(String token) {
        return token != null && token.equals(commonPrefs.getString("_USER_TOKEN", null));
    }
}
