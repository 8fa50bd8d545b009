// Stand-in for the push SDK's connection setup: timeouts.
package cn.jpush.android.util;

import java.net.HttpURLConnection;

public final class ConnectionUtils {
    public static void configure(HttpURLConnection connection, boolean useCaches) {
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(useCaches);
    }
}
