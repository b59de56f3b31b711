/*
 * Scans with the BluetoothLeScanner API in low-latency mode, filtered to one service UUID, and
 * hands matches to the ScanListener. The constructor builds the settings and filters once;
 * startHardwareScan and stopHardwareScan pass the same callback object, which is how stopping
 * finds the running scan. A result is dropped unless scanning is set and, when it carries a scan
 * record, its manufacturer data for one fixed id equals a fixed byte pattern; survivors get a
 * resolved name and TX power and go to onDeviceFound.
 */
package ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class LollipopScanner extends BaseScanner {
    public String lollipopTag = "LollipopBTScanner " + hashCode();
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;

    private final ScanCallback scanCallback = new ScanCallback() {
        // Counts down over every failure of this scanner; after three retries, each posted 100 ms
        // later on the main looper, further failures go straight to onScanError.
        private int retryCount = 3;

        private void retryScan() {
            startHardwareScan();
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(lollipopTag, "Scan failed due to " + errorCode + " retryCount=" + retryCount);
            if (retryCount > 0) {
                retryCount--;
                new Handler(Looper.getMainLooper()).postDelayed(() -> retryScan(), 100L);
            } else {
                callback.onScanError(errorCode);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.i(lollipopTag, "onScanResult(callbackType=" + callbackType + ") isScanning=" + scanning);
            // Drops results that arrive after stopScan cleared the flag.
            if (!scanning) {
                return;
            }

            if (result == null) {
                return;
            }
            byte[] scanRecord;
            ScanRecord sr = result.getScanRecord();
            // The manufacturer check applies only when a scan record exists; a result without one
            // skips it.
            if (sr != null) {
                byte[] manufacturerData = sr.getManufacturerSpecificData(1108);
                if (manufacturerData == null) {
                    Log.i(lollipopTag, "ignoring bluetooth device with no manufacturer 0x0454");
                    return;
                }
                byte[] expectedManufacturerData = new byte[]{72, 97, 102, 101, 108, 101, 0};
                // Checking the length first keeps the byte loop below inside the received array.
                if (manufacturerData.length != expectedManufacturerData.length) {
                    Log.i(lollipopTag, "ignoring bluetooth device with wrong length " + manufacturerData.length + " of manufacturer data");
                    return;
                }

                for (int i = 0; i < expectedManufacturerData.length; i++) {
                    if (manufacturerData[i] != expectedManufacturerData[i]) {
                        Log.i(lollipopTag, "ignoring bluetooth device with wrong manufacturer data at position " + i);
                        return;
                    }
                }
            }

            // With no record, the three zero bytes start with a zero length, so the parser stops
            // at once, returns an empty name, and resolveName falls back to the device name.
            if (sr == null) {
                scanRecord = new byte[3];
            } else {
                scanRecord = sr.getBytes();
            }
            String name = resolveName(result.getDevice(), scanRecord);
            // Integer.MIN_VALUE marks an unknown TX power
            int txPower = sr == null ? Integer.MIN_VALUE : sr.getTxPowerLevel();
            // ScannedDevice swaps the MIN_VALUE marker for a default when computing path loss.
            callback.onDeviceFound(new ScannedDevice(result.getDevice(), name, result.getRssi(), txPower));
        }
    };

    LollipopScanner(BluetoothAdapter adapter, ScanListener callback) {
        super(adapter, callback);
        buildSettings();
        buildFilters();
    }

    /**
     * One filter on the same service UUID that BaseScanner holds, so only devices advertising it
     * are reported.
     */
    private void buildFilters() {
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setServiceUuid(ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
        scanFilters = new ArrayList();
        scanFilters.add(builder.build());
    }

    private void buildSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        scanSettings = builder.build();
    }

    @Override
    protected void startHardwareScan() {
        // Each failure case only logs; nothing reaches the listener from here.
        if (adapter == null) {
            Log.e(lollipopTag, "startScan() no bluetoothAdapter");
        } else if (adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings, scanCallback);
        } else {
            Log.e(lollipopTag, "startScan() no BluetoothLeScanner");
        }
    }

    @Override
    protected void stopHardwareScan() {
        // The scan is matched by callback identity, so this must be the same scanCallback given to
        // startScan.
        if (adapter != null) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        }
    }
}
