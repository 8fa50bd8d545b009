// Stand-in for the push protocol's status command (type 19).
package cn.jpush.protocol.packet.command;

public class StatusCommand extends Command {
    StatusCommand(byte[] body) {
        super(19, body);
    }

    public int getStatus() {
        return body.length == 0 ? 0 : body[0];
    }
}
