// Stand-in for the push SDK's native transport: plain, there is no push cloud, so every receive reports a closed connection.
package cn.jpush.android.service;

import java.util.concurrent.atomic.AtomicLong;

public final class PushProtocol {
    private static final AtomicLong handles = new AtomicLong();

    public static long InitConn() {
        return handles.incrementAndGet();
    }

    public static int RecvPush(long connectionId, byte[] buffer, int timeoutSeconds) {
        return -1;
    }

    public static long Close(long connectionId) {
        return 0L;
    }

    public static void Stop(long connectionId) {
    }
}
