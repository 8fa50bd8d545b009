// Stand-in for the push protocol's payload: its type and raw bytes.
package cn.jpush.protocol.packet.payload;

public class Payload {
    private final int type;
    public final byte[] data;

    public Payload(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }
}
