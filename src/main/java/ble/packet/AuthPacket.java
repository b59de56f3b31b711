/*
 * Reads the authentication version from a lock packet that wraps the same byte array as an
 * existing Packet, and recognizes the extended header 0x00 0x01 0x01.
 */
package ble.packet;

import com.ixvobex.smartphone_key.AuthVersion;

import ble.util.HexUtils;

public final class AuthPacket extends Packet {

    public AuthPacket(Packet packet) {
        super(packet);
    }

    public AuthVersion getAuthVersion() {
        int value = HexUtils.toUnsignedInt(bytes[9]);
        boolean isV3 = (value & 0x04) != 0;
        boolean isV2 = (value & 0x02) != 0;
        boolean isV1 = (value & 0x01) != 0;

        // Flags are tested from the highest bit down, so byte 0x06 gives VERSION_3 and 0x03 gives
        // VERSION_2. With none of the three low bits set the result is INVALID.
        if (isV3) {
            return AuthVersion.VERSION_3;
        }
        if (isV2) {
            return AuthVersion.VERSION_2;
        }
        if (isV1) {
            return AuthVersion.VERSION_1;
        }
        return AuthVersion.INVALID;
    }

    /**
     * Check if the packet relate to the extended format (including auth version)
     *
     * @return true if extended
     */
    public boolean isExtendedFormat() {
        return bytes[0] == 0x00 && HexUtils.toUnsignedInt(bytes[1]) == 1 && HexUtils.toUnsignedInt(bytes[2]) == 1 && bytes.length > 12;
    }
}
