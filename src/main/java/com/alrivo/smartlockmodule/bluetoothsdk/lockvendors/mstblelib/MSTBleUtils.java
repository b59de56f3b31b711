package com.alrivo.smartlockmodule.bluetoothsdk.lockvendors.mstblelib;

/**
 * The weakest RSSI at which a lock is still taken, for mains-powered (12 V) and battery locks.
 */
public class MSTBleUtils {

    private final int rssi12V;
    private final int rssiBatt;

    public MSTBleUtils(int rssi12V, int rssiBatt) {
        this.rssi12V = rssi12V;
        this.rssiBatt = rssiBatt;
    }

    public int getRSSI_12V() {
        return rssi12V;
    }

    public int getRSSI_Batt() {
        return rssiBatt;
    }
}
