/*
 * Callbacks that LockController invokes to report connection, service discovery, notification,
 * write and received-data events.
 */
package ble;

import ble.packet.RawPacket;

public interface BleListener {
    void onReady();
    void onWriteComplete(RawPacket rawPacket);
    void onDataReceived(byte[] verbatim);
    void onConnected();
    void onServicesNotFound();
    void onNotificationStarting();
    void onDisconnected();
    void onWriteFailed();
}
