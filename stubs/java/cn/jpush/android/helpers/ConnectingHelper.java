// Stand-in for the push SDK's connection helper; plain: there is no push cloud to connect to.
package cn.jpush.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.service.ConnectionState;
import cn.jpush.android.service.PushConnection;
import cn.jpush.android.service.SisInfo;

public final class ConnectingHelper {
    // The Bundle key ServiceHandler reads the id under is hidden in its string table, so only the message goes.
    public static void sendConnectionToHandler(Message message, long connectionId) {
        message.sendToTarget();
    }

    public static SisInfo sendSis(Context context) {
        return null;
    }

    public static boolean openConnection(PushConnection connection, Context context, long connectionId, SisInfo sis) {
        return false;
    }

    public static boolean register(Context context, long connectionId, boolean registerOnOpen) {
        return false;
    }

    public static int login(Context context, long connectionId) {
        return -1;
    }

    public static void sendConnectionChanged(Context context, ConnectionState state) {
        context.sendBroadcast(new Intent(JPushInterface.ACTION_CONNECTION_CHANGE).setPackage(context.getPackageName())
                .putExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, state != ConnectionState.DISCONNECTED));
    }
}
