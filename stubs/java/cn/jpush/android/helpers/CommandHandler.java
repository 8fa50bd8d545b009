// Stand-in for the push SDK's command handler: plain, it handles nothing.
package cn.jpush.android.helpers;

import android.content.Context;
import android.os.Handler;

import cn.jpush.protocol.packet.command.Command;

public final class CommandHandler {
    public static void handlePushCommand(Context context, Handler handler, long connectionId, Command command) {
    }

    public static void handleReplyCommand(Context context, Handler handler, long connectionId, Command command) {
    }
}
