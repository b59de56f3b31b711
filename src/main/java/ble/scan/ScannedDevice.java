/*
 * Immutable record of one scan hit: device, resolved name, RSSI and TX power, with path loss
 * derived from the last two.
 */
package ble.scan;

import android.bluetooth.BluetoothDevice;

public class ScannedDevice {
    private final BluetoothDevice device;
    private final String name;
    private final int rssi;
    private final int txPower;

    ScannedDevice(BluetoothDevice device, String name, int rssi, int txPower) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
        this.txPower = txPower;
    }

    private int txPowerOrDefault() {
        return txPower == Integer.MIN_VALUE ? 8 : txPower;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    /**
     * TX power minus RSSI; e.g. TX -59 and RSSI -75 give 16, and an unknown TX power counts as 8,
     * so RSSI -75 gives 83.
     */
    public int getPathLoss() {
        return this.txPowerOrDefault() - this.getRssi();
    }

    public int getRssi() {
        return rssi;
    }
}
