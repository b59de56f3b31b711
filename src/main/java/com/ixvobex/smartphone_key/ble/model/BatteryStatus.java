package com.ixvobex.smartphone_key.ble.model;

/**
 * Battery status byte of a lock's status frame. No status value of the lock is known here, so
 * every value reads as BATTERY_UNKNOWN.
 */
public enum BatteryStatus {
    BATTERY_UNKNOWN(-1);

    private final int value;

    BatteryStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static BatteryStatus getFromValue(int value) {
        for (BatteryStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return BATTERY_UNKNOWN;
    }
}
