/*
 * Stand-in for the Baidu Map SDK's SDKInitializer (com.baidu.mapapi): there is no engine to start;
 * it keeps the application context, from which marker icons are decoded.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static Context context;

    public static void initialize(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }
}
