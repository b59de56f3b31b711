package com.alrivo.smartlockmodule.bluetoothsdk.utils.encoding;

public class HexUtils {

    /** Upper-case hex text, two digits a byte. */
    public static String bytesToHex(byte[] bytes) {
        return ble.util.HexUtils.toHexString(bytes);
    }
}
