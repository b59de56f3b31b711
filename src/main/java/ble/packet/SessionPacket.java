/*
 * Reads the challenge and two nonce bytes from a lock session packet. It also tells apart the
 * header 0x00 0x01 0x02 from the header 0x00 0x02 0x00, and either one needs at least eight bytes.
 */
package ble.packet;

import ble.util.HexUtils;

public final class SessionPacket extends Packet {

    public SessionPacket(Packet packet) {
        super(packet);
    }

    public byte getFirstNonceByte() {
        return getBytes()[5];
    }

    public byte getSecondNonceByte() {
        return getBytes()[6];
    }

    /**
     * The <em>challenge</em> are bytes 3 to 18 (16 bytes).
     *
     * @return challenge
     */
    public byte[] getChallenge() {
        byte[] result = new byte[16];
        // Needs at least 19 bytes. The nonce bytes at indices 5 and 6 lie inside this copied
        // range.
        System.arraycopy(bytes, 3, result, 0, 16);
        return result;
    }

    public boolean isFirstType() {
        return bytes[0] == 0x00
            && HexUtils.toUnsignedInt(bytes[1]) == 0x01
            && HexUtils.toUnsignedInt(bytes[2]) == 0x02
            && bytes.length >= 8;
    }

    public boolean isSecondType() {
        return bytes[0] == 0x00
            && HexUtils.toUnsignedInt(bytes[1]) == 0x02
            && HexUtils.toUnsignedInt(bytes[2]) == 0x00
            && bytes.length >= 8;
    }
}
