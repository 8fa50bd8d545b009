// Stand-in for the push SDK's download folders, under the app's files folder (the worker makes them).
package cn.jpush.android.util;

import android.content.Context;

import java.io.File;

public final class StorageUtils {
    public static String getApkFolder(Context context) {
        return new File(context.getFilesDir(), "apk").getPath();
    }

    public static String getPushFolder(Context context) {
        return new File(context.getFilesDir(), "push").getPath();
    }

    public static String getResourceFolder(Context context, String id) {
        return new File(context.getFilesDir(), "rich/" + id).getPath();
    }
}
