// Stand-in for the push SDK's service interface: e(Context) tells whether push is stopped (never, here).
package cn.jpush.android.service;

import android.content.Context;

public final class ServiceInterface {
    public static boolean e(Context context) {
        return false;
    }
}
