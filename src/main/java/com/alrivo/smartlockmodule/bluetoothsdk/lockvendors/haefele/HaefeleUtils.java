package com.alrivo.smartlockmodule.bluetoothsdk.lockvendors.haefele;

import java.util.Arrays;

import ble.lock.LegacyAuthSession;
import ble.lock.LockDevice;
import ble.util.HexUtils;

/**
 * Frame helpers for Häfele locks. These locks speak the frames of the embedded SDK's legacy
 * path, so each helper calls that code.
 */
public final class HaefeleUtils {

    private HaefeleUtils() {}

    public static int byteAsInt(byte b) {
        return HexUtils.toUnsignedInt(b);
    }

    /** The lock CRC (seeded with crc) over bytes 1 to length - 1 of data. */
    public static int calculateCRC16(int crc, byte[] data, int length) {
        return LockDevice.crc16Range(crc, data, 0, length);
    }

    /** The CRC stored in a frame's last two bytes, low byte first. */
    public static int extractCRC(byte[] data) {
        return LegacyAuthSession.crc16Tail(data);
    }

    /** The CRC stored low byte first in bytes length - 2 and length - 1. */
    public static int createLoHiCRC(byte[] data, int length) {
        return LegacyAuthSession.crc16Tail(Arrays.copyOf(data, length));
    }

    /** The lock number in a decoded lock name. */
    public static int unwrapDeviceNumber(byte[] name) {
        return LockDevice.keyIdFromBytes(name);
    }

    /** The special area in a decoded lock name. */
    public static int unwrapSpecialArea(byte[] name) {
        return LockDevice.specialAreaFromBytes(name);
    }
}
