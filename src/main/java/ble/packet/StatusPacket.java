package ble.packet;

import com.ixvobex.smartphone_key.ble.model.BatteryStatus;
import com.ixvobex.smartphone_key.receiver.LockResult;

import ble.util.HexUtils;

/**
 * Status packet.
 */
public final class StatusPacket extends Packet {

    public StatusPacket(Packet data) {
        super(data);
    }

    /**
     * Get protocol version.
     *
     * @return lock protocol version, or 0 if the packet is too short
     */
    public int getProtocolVersion() {
        if (bytes.length < 3) {
            return 0;
        }
        // Read unsigned, so the version is 0 to 255.
        return HexUtils.toUnsignedInt(bytes[2]);
    }

    /**
     * Battery status may be sent by the lock as 4th byte.
     *
     * @return battery status if available, else BATTERY_UNKNOWN
     */
    public BatteryStatus getBatteryStatus() {
        if (bytes.length < 4) {
            return BatteryStatus.BATTERY_UNKNOWN;
        }
        // The value passed on is unsigned, in the range 0 to 255.
        return BatteryStatus.getFromValue(HexUtils.toUnsignedInt(bytes[3]));
    }

    /**
     * Lock result.
     *
     * @return the result
     */
    public LockResult getLockResult() {
        // Reads byte 7 with no length check, so it needs at least 8 bytes. isSuccess checks the
        // length itself.
        return LockResult.getLockResult(bytes[7]);
    }

    /**
     * Check if packet size is valid.
     *
     * @return true if packet size is valid
     */
    public boolean isSizeValid() {
        // Only exactly 8 or 16 bytes are accepted.
        return bytes.length == 8 || bytes.length == 16;
    }

    public boolean isResponse() {
        // Needs at least two bytes. Byte 2 is ignored.
        return bytes[0] == 0x00 && HexUtils.toUnsignedInt(bytes[1]) == 0x02;
    }

    public boolean isSuccess() {
        // Packets shorter than 8 bytes count as failures rather than throwing.
        if (bytes.length < 8) {
            return false;
        }
        return bytes[7] == 0x00;
    }
}
