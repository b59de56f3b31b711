package com.alrivo.smartlockmodule.bluetoothsdk.utils.encoding;

import ble.util.HexUtils2;

public class HexUtils {

    /** Upper-case hex text, two digits a byte. */
    public static String bytesToHex(byte[] bytes) {
        return HexUtils2.toHexString2(bytes);
    }
}
