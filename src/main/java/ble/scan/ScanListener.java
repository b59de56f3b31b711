/*
 * Receives each accepted device, or a scan failure code, from a scanner.
 */
package ble.scan;

public interface ScanListener {
    void onDeviceFound(ScannedDevice device);
    void onScanError(int code);
}
