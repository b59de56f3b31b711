package com.ixvobex.smartphone_key.receiver;

import ble.util.HexUtils;

/**
 * Outcome of an open attempt. A lock reports its result as the unsigned byte 7 of its status
 * frame; getLockResult maps that byte to the constant of the same value. DEVICE_FOUND is progress,
 * not a result, so no byte maps to it.
 */
public enum LockResult {
    DOORS_OPEN_SUCCESS(0),
    OTHER_ERROR(1),
    SCAN_TIMEOUT(2),
    BLUETOOTH_NOT_AVAILABLE(3),
    BLUETOOTH_DISABLED(4),
    NO_PERMISSIONS(5),
    OPEN_IN_PROGRESS(6),
    BLE_CONNECTION_TIMEOUT(7),
    DISCOVER_SERVICES_ERROR(8),
    ENABLE_NOTIFICATION_TIMEOUT(9),
    DEVICE_RESPONSE_ERROR(10),
    AUTHORIZATION_FAILED(11),
    INVALID_AUTHENTICATED_1_CRC(12),
    INVALID_AUTHENTICATED_2_CRC(13),
    INVALID_KEY_RESPONSE_LENGTH(14),
    KEY_RESULT_ERROR(15),
    DEVICE_FOUND(-1);

    private final int value;

    LockResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static LockResult getLockResult(byte value) {
        int unsigned = HexUtils.toUnsignedInt(value);
        for (LockResult result : values()) {
            if (result.value == unsigned) {
                return result;
            }
        }
        return OTHER_ERROR;
    }
}
