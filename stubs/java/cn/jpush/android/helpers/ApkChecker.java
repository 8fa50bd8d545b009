// Stand-in for the push SDK's APK check: plain, no check fails.
package cn.jpush.android.helpers;

import android.content.Context;

public final class ApkChecker {
    public static boolean failsCheck(String packageName, String version, Context context) {
        return false;
    }
}
