/*
 * Always builds a LollipopScanner, handed back as BaseScanner so callers use its throttled
 * startScan and stopScan.
 */
package ble.scan;

import android.bluetooth.BluetoothAdapter;

public abstract class ScannerFactory {
    public static BaseScanner createScanner(BluetoothAdapter adapter, ScanListener callback) {
        return new LollipopScanner(adapter, callback);
    }
}
