// Stand-in for the push SDK's payload dispatcher: plain, nothing starts the connection that would call it
// (the app's messages arrive through cn.jpush.android.api.JPushInterface).
package cn.jpush.protocol.packet.payload;

import android.content.Context;
import android.os.Handler;

import cn.jpush.protocol.packet.command.Command;

public final class PayloadDispatcher {
    public static void dispatch(Context context, Handler handler, Command command, byte[] frame) {
    }
}
