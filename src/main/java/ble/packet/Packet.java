package ble.packet;

import ble.util.HexUtils;

/**
 * A packet received from the lock, wrapping the received byte array.<br>
 *
 * <b>Marked packets</b><br>
 * The first two bytes are <code>0x00</code> and <code>0x03</code>.
 * The checksum is stored in the 2 last places of the array.<br>
 *
 * <b>Acknowledgement packet</b><br>
 * The first byte in the array is <code>0xFF</code>.
 *
 * <b>Packets with a header</b><br>
 * <table summary="Headers">
 * <tr><th>Description</th><th>First byte</th><th>Second byte</th><th>Third byte</th></tr>
 * <tr><td>challenge</td><td><code>0x00</code></td><td><code>0x01</code></td><td><code>0x02</code></td></tr>
 * <tr><td>return</td><td><code>0x00</code></td><td><code>0x02</code></td><td>any value</td></tr>
 * </table>
 */
public class Packet extends PacketData {

    Packet(Packet data) {
        super(data);
    }

    public Packet(byte[] data) {
        super(data);
    }

    /**
     * Reads bytes 0 and 1 with no length check, so the array must hold at least two bytes.
     * Compared as unsigned values, so 0x00 and 0x03 match the marker described above.
     */
    public boolean hasMarker() {
        return HexUtils.toUnsignedInt(bytes[0]) == 0x00 && HexUtils.toUnsignedInt(bytes[1]) == 0x03;
    }

    /**
     * The byte is widened unsigned because a signed byte would be -1 and never equal 0xFF (255).
     */
    public boolean isAcknowledge() {
        return HexUtils.toUnsignedInt(bytes[0]) == 0xFF;
    }
}
