// Stand-in for the push protocol's payload command (type 100).
package cn.jpush.protocol.packet.command;

import cn.jpush.protocol.packet.payload.Payload;

public class PayloadCommand extends Command {
    PayloadCommand(byte[] body) {
        super(100, body);
    }

    public Payload getPayload() {
        return body.length == 0 ? null : new Payload(body[0], body);
    }
}
