// Stand-in for the push SDK's app info for reports: the package and the title.
package cn.jpush.android.util;

import android.content.Context;

public final class AppInfoUtil {
    public static String getAppInfo(Context context, String title) {
        return context.getPackageName() + "," + title;
    }
}
