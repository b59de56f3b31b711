package com.alrivo.smartlockmodule.bluetoothsdk.lockvendors.haefele;

import android.bluetooth.BluetoothDevice;

import ble.lock.LegacyAuthSession;
import ble.lock.LockDevice;

/**
 * The lock being opened and its session: the CRC chain of the authentication (auth0 = the lock
 * number, auth1 = the challenge's CRC, auth2 = the app response's, auth3 = response 2's), the
 * session key and the key blocks. Frames are built by the embedded SDK's legacy path.
 */
public class HaefeleBleDevice {
    private final BluetoothDevice device;
    private final LockDevice lock;
    private int authVersion;
    private int crcAuth0;
    private int crcAuth1;
    private int crcAuth2;
    private int crcAuth3;
    private boolean keyBuilt;

    /** The device's name must be the lock's Base64 name. */
    public HaefeleBleDevice(BluetoothDevice device) {
        this.device = device;
        this.lock = new LockDevice(device, device.getName(), 0, 0);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getDeviceNumber() {
        return lock.getKeyId();
    }

    public void setAuthVersion(int authVersion) {
        this.authVersion = authVersion;
    }

    public int getCrcAuth0() {
        return crcAuth0;
    }

    public void setCrcAuth0(int crc) {
        crcAuth0 = crc;
    }

    public void setCrcAuth1(int crc) {
        crcAuth1 = crc;
    }

    public int getCrcAuth2() {
        return crcAuth2;
    }

    public void setCrcAuth2(int crc) {
        crcAuth2 = crc;
    }

    public void setCrcAuth3(int crc) {
        crcAuth3 = crc;
    }

    /** Bytes 0-1 are the app's (set by createAnswer), bytes 2-3 the lock's (from response 2). */
    public byte[] getSessionKey() {
        return lock.getNonce();
    }

    /** The app response to the challenge, its CRC chained from auth1. */
    public byte[] createAnswer() {
        return LegacyAuthSession.appResponse(lock.getNonce(), crcAuth1);
    }

    /** Splits the key frame for keyData into the blocks getKeydataBlk returns. */
    public void buildSendKey(byte[] keyData) {
        new LegacyAuthSession(null, null, null, lock, null).buildKeyBlocks(keyData, crcAuth1, crcAuth2, crcAuth3);
        keyBuilt = true;
    }

    public int getKeydataBlkSize() {
        return keyBuilt ? lock.getKeyCount() : 0;
    }

    public byte[] getKeydataBlk(int index) {
        return lock.getKeyBlock(index);
    }
}
