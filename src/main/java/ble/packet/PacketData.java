/*
 * Holds the raw bytes of a lock packet and computes and checks their 16-bit checksum. computeCrc
 * runs a bit-reflected CRC with polynomial 0x8408 over every byte except the first and the last
 * two. checksumMatches compares a sum against those last two bytes.
 */
package ble.packet;

import ble.util.HexUtils;

public abstract class PacketData {

    final byte[] bytes;

    PacketData(Packet data) {
        // getBytes returns the field itself, so the new packet wraps the same array rather than a
        // copy.
        bytes = data.getBytes();
    }

    public int computeCrc(final int startSum) {

        int aInt = startSum;

        // the CRC polynomial
        final int POLYNOME_LOCK = 0x8408;

        for (int i = 1; i < bytes.length - 2; ++i) {
            aInt ^= HexUtils.toUnsignedInt(bytes[i]);
            for (int k = 0; k < 8; ++k) {
                int z = aInt & 0x0001;
                aInt >>= 1;
                if (z == 1) {
                    aInt ^= POLYNOME_LOCK;
                }
            }
        }
        // The final inversion and mask keep the result in 0..0xFFFF, the range that
        // checksumMatches compares against.
        aInt ^= 0xFFFF;
        aInt &= 0xFFFF;

        return aInt;
    }

    public String toHexString() {
        return HexUtils.toHexString(bytes);
    }

    PacketData(byte[] bytes) {
        this.bytes = bytes;
    }

    public boolean sameBytes(byte[] data) {
        // Compares array identity, not contents, so an equal copy gives false.
        return bytes == data;
    }

    public boolean checksumMatches(int sum) {
        // The low byte comes first: ending bytes 0x34 0x12 give 0x1234.
        return sum == (HexUtils.toUnsignedInt(bytes[bytes.length - 1]) << 8) + HexUtils.toUnsignedInt(bytes[bytes.length - 2]);
    }

    byte[] getBytes() {
        return bytes;
    }

    public boolean hasData() {
        return bytes != null && bytes.length > 0;
    }
}
