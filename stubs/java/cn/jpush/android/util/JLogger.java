// Stand-in for the push SDK's logger: the tagged forms go to the Android log, the bare ones (stripped calls) do nothing.
package cn.jpush.android.util;

import android.util.Log;

public final class JLogger {
    public static void verbose() {
    }

    public static void verbose(String tag, String text) {
        Log.v(tag, text);
    }

    public static void debug() {
    }

    public static void debug(String tag, String text) {
        Log.d(tag, text);
    }

    public static void info() {
    }

    public static void info(String tag, String text) {
        Log.i(tag, text);
    }

    public static void warn() {
    }

    public static void warn(String tag, String text) {
        Log.w(tag, text);
    }

    public static void error() {
    }

    public static void exception() {
    }

    public static void trace() {
    }

    public static void logFailure() {
    }

    public static void logIoError() {
    }

    public static void logDownloadError() {
    }
}
