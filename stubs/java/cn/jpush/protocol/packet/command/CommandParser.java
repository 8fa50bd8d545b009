// Stand-in for the push protocol's parser: a frame is a type byte and a body; null when empty.
package cn.jpush.protocol.packet.command;

import java.util.Arrays;

public final class CommandParser {
    public static Command parse(byte[] frame) {
        if (frame == null || frame.length == 0) {
            return null;
        }
        int type = frame[0] & 0xff;
        byte[] body = Arrays.copyOfRange(frame, 1, frame.length);
        return type == 100 ? new PayloadCommand(body) : type == 19 ? new StatusCommand(body) : new Command(type, body);
    }
}
