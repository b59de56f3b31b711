/*
 * Throttles and runs Bluetooth LE scans. startScan asks excessiveScanWaitMs how long to hold off,
 * then calls the subclass's startHardwareScan either at once or from a background thread after
 * that wait, and records each started scan in a class-wide list shared by all instances. stopScan
 * clears the scanning flag, calls stopHardwareScan and trims that list. resolveName gives
 * subclasses a display name for a found device.
 */
package ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import ble.util.AdvertisementParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class BaseScanner {
    public String tag = getClass().getSimpleName() + hashCode();
    final BluetoothAdapter adapter;
    final ScanListener callback;

    private class ScanTimestamp {
        final long startedAt = System.currentTimeMillis();
    }

    private static final UUID serviceUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * Shared by every instance and guarded by the BaseScanner class lock; entries are appended in
     * start order, so index 0 holds the earliest one still kept.
     */
    private static List<ScanTimestamp> recentScans = new ArrayList(6);
    UUID[] serviceUuids = new UUID[]{serviceUuid};
    /**
     * Read by the delayed start thread and by scan callbacks, so it is volatile.
     */
    volatile boolean scanning;


    /**
     * With five or more recorded scans, returns 30000 minus the age of the entry at index 0; e.g.
     * an entry 12000 ms old gives 18000, and one older than 30 s gives a negative value, which
     * startScan treats like 0. Fewer than five entries gives 0.
     */
    public static long excessiveScanWaitMs() {
        synchronized (BaseScanner.class) {
            if (recentScans.size() >= 5) {
                int excessivePeriodMs = 30000;
                ScanTimestamp mostRecentScan = recentScans.get(0);
                Log.i("BluetoothScanner", "StartLEScan->isScanningTooFrequentlyWaitTime() last scan was " + (System.currentTimeMillis() - mostRecentScan.startedAt) + " ms ago EXCESSIVE_SCANNING_PERIOD_MS=" + excessivePeriodMs);
                return excessivePeriodMs - (System.currentTimeMillis() - mostRecentScan.startedAt);
            } else {
                return 0;
            }
        }
    }

    /**
     * Returns the delay in ms before the hardware scan begins, or 0 when it began on the calling
     * thread.
     */
    public final long startScan() {
        // Set before any wait so that a stopScan during the wait clears it and the delayed thread
        // skips the scan.
        scanning = true;
        final long wait = excessiveScanWaitMs();
        Log.d(tag, "StartLEScan() wait=" + wait);
        if (wait > 0) {
            Log.i(tag, "StartLEScan() waiting for " + wait + "ms to avoid excessive scanning");
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Sleeps 500 ms past the computed wait; an interrupt abandons the scan
                        // without recording it.
                        Thread.sleep(wait + 500);
                    } catch (InterruptedException e) {
                        Log.w(tag, "StartLEScan() waiting for " + wait + "ms INTERRUPTED");
                        return;
                    }
                    // stopScan while waiting cancels the scan
                    if (!scanning) return;
                    startHardwareScan();
                    recordScan();
                }
            }.start();
            return wait;
        } else {
            startHardwareScan();
            recordScan();
            return 0;
        }
    }

    protected abstract void startHardwareScan();

    /** Notes a started scan under the class lock that guards recentScans. */
    private void recordScan() {
        synchronized (BaseScanner.class) {
            recentScans.add(new ScanTimestamp());
        }
    }

    public final void stopScan() {
        Log.d(tag, "StopLEScan");
        scanning = false;
        stopHardwareScan();
        // Removes only the first entry and only when more than five are held, so each stop trims
        // at most one.
        synchronized (BaseScanner.class) {
            if (recentScans.size() > 5) {
                recentScans.remove(0);
            }
        }
    }

    protected abstract void stopHardwareScan();

    BaseScanner(BluetoothAdapter adapter, ScanListener callback) {
        this.adapter = adapter;
        this.callback = callback;
    }

    /**
     * Prefers a non-empty name parsed from the raw advertisement, then the device's own name, else
     * an empty string, so the result is never null.
     */
    String resolveName(BluetoothDevice device, byte[] scanRecord) {
        String bestName = AdvertisementParser.parseAdvertisement(scanRecord);
        if (bestName != null && !bestName.isEmpty()) {
            return bestName;
        }
        bestName = device.getName();
        if (bestName != null) {
            return bestName;
        }
        return "";
    }


}
