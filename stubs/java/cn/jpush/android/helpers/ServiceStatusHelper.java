// Stand-in for the push SDK's service status report: plain, it reports nothing.
package cn.jpush.android.helpers;

import android.content.Context;

public final class ServiceStatusHelper {
    public static void report(Context context, boolean force, int state, String detail, String extra) {
    }
}
