/*
 * Stand-in for Umeng analytics' MobclickAgent (com.umeng.analytics), an analytics service that is
 * not rebuilt here: it keeps the configuration it is started with and writes each reported error
 * to android.util.Log; nothing leaves the device.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    private static UMAnalyticsConfig config;

    public enum EScenarioType {
        E_UM_NORMAL
    }

    public static class UMAnalyticsConfig {
        final String appKey;
        final String channel;

        public UMAnalyticsConfig(Context context, String appKey, String channel, EScenarioType type, boolean catchUncaughtExceptions) {
            this.appKey = appKey;
            this.channel = channel;
        }
    }

    public static void startWithConfigure(UMAnalyticsConfig umAnalyticsConfig) {
        config = umAnalyticsConfig;
        Log.i(TAG, "started, app key " + config.appKey + ", channel " + config.channel);
    }

    /** Switch of the real SDK's obfuscated API; the stand-in has nothing to switch. */
    public static void a(boolean enabled) {
    }

    public static void reportError(Context context, Throwable error) {
        Log.e(TAG, "reportError", error);
    }
}
