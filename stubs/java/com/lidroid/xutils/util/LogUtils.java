/*
 * Stand-in for xUtils 2's LogUtils (com.lidroid.xutils): writes to android.util.Log under the
 * calling class's simple name.
 */
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

    public static void d(String msg) {
        Log.d(tag(), msg);
    }

    public static void e(String msg) {
        Log.e(tag(), msg);
    }

    public static void i(String msg) {
        Log.i(tag(), msg);
    }

    private static String tag() {
        String name = new Throwable().getStackTrace()[2].getClassName();
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
