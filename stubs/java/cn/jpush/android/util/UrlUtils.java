// Stand-in for the push SDK's URL utility: the file suffix of a URL's last path part ("" when none).
package cn.jpush.android.util;

public final class UrlUtils {
    public static String getFileSuffix(String url) {
        String name = url.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }
}
