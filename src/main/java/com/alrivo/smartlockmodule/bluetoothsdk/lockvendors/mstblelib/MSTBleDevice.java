package com.alrivo.smartlockmodule.bluetoothsdk.lockvendors.mstblelib;

import android.bluetooth.BluetoothDevice;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

/**
 * One MST lock found by the scan, and the app's side of the exchange with it.
 * <p>
 * Advertised name: 8 hex digits of one 32-bit value: bit 31 power flag (mains), bits 29-20 the
 * system code modulo 1024, bits 19-16 the type, bits 15-4 the room number, bits 3-0 the XOR of the
 * other seven digits (LRC).
 * <p>
 * Frames (20 bytes at most): a header byte, then the payload. Header 0x00 is a single frame;
 * otherwise its high nibble is the index of the last frame and its low nibble this frame's index.
 * Words are low byte first; each auth message ends in the CRC-16 of the bytes before it.
 * <ul>
 * <li>challenge (lock): 01 02, B = g^b (4), date/time yy MM dd HH mm ss (6), 00 00, CRC</li>
 * <li>app response: 01 05, A = g^a (4), K xor secret[1] (4), CRC; K = B^a = A^b</li>
 * <li>device response (lock): 01 04, K xor secret[2] (4), 00 00 00, CRC; or 03 nn when refused</li>
 * <li>key blocks: 02 and the 56 key bytes xor (K xor secret[3]), in frames</li>
 * <li>key result (lock): 02, system code (2), room (2), type, result (0 = open), 8 bytes, flags
 * (0x08 battery OK); then the door state: 02</li>
 * </ul>
 */
public class MSTBleDevice {

    private final BluetoothDevice device;
    private boolean mDevicePowerFlag;
    private int mDeviceSystemCode;
    private int mDeviceType;
    private int mDeviceNumber;
    private boolean mIsLrcCorrect;

    private final byte[] secret = new byte[4];
    private byte[] sharedKey;
    private byte[] sessionKey;
    private String dateTime = "";
    private final byte[][] keydataBlk = new byte[4][0];

    public MSTBleDevice(BluetoothDevice device) {
        this.device = device;
        String name = device.getName();
        if (name == null || !name.matches("[0-9A-Fa-f]{8}")) return;
        long v = Long.parseLong(name, 16);
        mDevicePowerFlag = (v >> 31 & 1) == 1;
        mDeviceSystemCode = (int) (v >> 20 & 0x3FF);
        mDeviceType = (int) (v >> 16 & 0xF);
        mDeviceNumber = (int) (v >> 4 & 0xFFF);
        long lrc = 0;
        for (int i = 1; i < 8; i++) lrc ^= v >> 4 * i & 0xF;
        mIsLrcCorrect = lrc == (v & 0xF);
    }

    /** Checks the lock's challenge, keeps its date/time and derives the shared key K. */
    public boolean checkDeviceChallenge(byte[] challenge) {
        if (challenge.length < 16 || !crcMatches(challenge, 14)) return false;
        new SecureRandom().nextBytes(secret);
        sharedKey = MSTUtils.DH32powmod(Arrays.copyOfRange(challenge, 2, 6), secret);
        dateTime = String.format(Locale.US, "20%02d-%02d-%02d %02d:%02d:%02d",
                challenge[6], challenge[7], challenge[8], challenge[9], challenge[10], challenge[11]);
        return true;
    }

    /** The app response as one frame (header included). */
    public byte[] getAppResponseChallenge() {
        byte[] frame = new byte[13];
        frame[1] = 0x01;
        frame[2] = 0x05;
        System.arraycopy(MSTUtils.DH32powmod(MSTUtils.dhAuthStaticValues[0], secret), 0, frame, 3, 4);
        System.arraycopy(xor(sharedKey, MSTUtils.dhAuthStaticValues[1]), 0, frame, 7, 4);
        int crc = MSTUtils.MSTbleCalcCRC16(10, Arrays.copyOfRange(frame, 1, 11), 10, 0);
        frame[11] = (byte) crc;
        frame[12] = (byte) (crc >> 8);
        return frame;
    }

    /** Checks that the lock knows K and the device-response secret; then the key blocks may be built. */
    public boolean checkDecodeDeviceResponse(byte[] response) {
        if (sharedKey == null || !crcMatches(response, response.length - 2)) return false;
        if (!Arrays.equals(Arrays.copyOfRange(response, 2, 6), xor(sharedKey, MSTUtils.dhAuthStaticValues[2]))) return false;
        sessionKey = xor(sharedKey, MSTUtils.dhAuthStaticValues[3]);
        return true;
    }

    /** Encodes the key into frames; block 3 stays empty unless a fourth frame is needed. */
    public boolean encodeSendKeyData(byte[] keydata) {
        int frames = (keydata.length + 1 + 18) / 19;
        if (sessionKey == null || frames > 4) return false;
        byte[] message = new byte[keydata.length + 1];
        message[0] = 0x02;
        for (int i = 0; i < keydata.length; i++) message[i + 1] = (byte) (keydata[i] ^ sessionKey[i & 3]);
        for (int i = 0; i < frames; i++) {
            int from = i * 19, to = Math.min(message.length, from + 19);
            keydataBlk[i] = new byte[to - from + 1];
            keydataBlk[i][0] = (byte) ((frames - 1) << 4 | i);
            System.arraycopy(message, from, keydataBlk[i], 1, to - from);
        }
        return true;
    }

    private static boolean crcMatches(byte[] data, int length) {
        return length > 0 && MSTUtils.MSTbleCalcCRC16(length, data, data.length, 0) == MSTUtils.BytesToWordLH(data, length);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[4];
        for (int i = 0; i < 4; i++) r[i] = (byte) (a[i] ^ b[i]);
        return r;
    }

    public byte[] getKeydataBlk(int index) {
        return keydataBlk[index];
    }

    public String getDT() {
        return dateTime;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean getmDevicePowerFlag() {
        return mDevicePowerFlag;
    }

    public int getmDeviceSystemCode() {
        return mDeviceSystemCode;
    }

    public int getmDeviceType() {
        return mDeviceType;
    }

    public int getmDeviceNumber() {
        return mDeviceNumber;
    }

    public boolean getmIsLrcCorrect() {
        return mIsLrcCorrect;
    }
}
