// Stand-in for the push SDK's device utilities: no other push service to wake.
package cn.jpush.android.util;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public final class DeviceUtils {
    public static List<ComponentName> findWakeupServices(Context context) {
        return null;
    }
}
