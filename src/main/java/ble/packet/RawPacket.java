/*
 * Wraps a byte array as packet data without any header checks.
 */
package ble.packet;

public class RawPacket extends PacketData {

    public RawPacket(byte[] bytes) {
        super(bytes);
    }
}
