// Stand-in for the push SDK's PushService: plain; the app never starts it, so it opens no connection.
// ServiceHandler calls the methods below for its message codes (the access$NNNN ones under the names it calls).
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.jpush.protocol.packet.command.OutboundRequest;

import java.util.ArrayList;
import java.util.List;

public class PushService extends Service {
    public static int reportState;
    public static String reportDetail;
    public static String reportExtra;
    Worker workerThread;
    final List<Object> pendingItems = new ArrayList<Object>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void runDelayedCheck() {
    }

    void onLoggedIn(long connectionId) {
    }

    void onLoginFailed(long connectionId, int code) {
    }

    static void access$3300(PushService service, List<Object> items) {
    }

    static void access$3400(PushService service, boolean enabled) {
    }

    void onConnectionClosed(long connectionId) {
    }

    static void access$3800(PushService service, long connectionId) {
    }

    static void access$3900(PushService service) {
    }

    static class Worker extends Thread {
        void onCommand(long connectionId, Object command) {
        }

        void sendRequest(OutboundRequest request, int timeout) {
        }
    }
}
