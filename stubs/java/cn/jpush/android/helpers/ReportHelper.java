// Stand-in for the push SDK's action reports: plain, it reports nothing.
package cn.jpush.android.helpers;

import android.content.Context;

public final class ReportHelper {
    public static void reportAction(String messageId, int code, Context context) {
    }

    public static void reportActionWithData(String messageId, int code, String data, Context context) {
    }
}
