// Stand-in for the push protocol's command: a parsed frame's type, error and body.
package cn.jpush.protocol.packet.command;

public class Command {
    public int errorCode;
    public String errorMessage;
    final int type;
    final byte[] body;

    Command(int type, byte[] body) {
        this.type = type;
        this.body = body;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Command[type=" + type + ", length=" + body.length + "]";
    }
}
