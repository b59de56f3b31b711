/*
 * Static helpers that split ints into bytes, read bytes as unsigned values and write byte arrays
 * as upper-case hex, two digits per byte.
 */
package ble.util;

public abstract class HexUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static byte lowByte(int value) {
        return truncateToByte(value & 255);
    }

    public static int toUnsignedInt(byte b) {
        return b < 0 ? b & 255 : b;
    }

    public static String toHexString(byte[] bytes) {
        char[] hexChars = new char[(bytes.length * 2)];
        int i = 0;
        while (i < bytes.length) {
            // Masking with 255 removes sign extension, so byte -1 becomes 255 and is written "FF".
            int byteValue = bytes[i] & 255;
            hexChars[i * 2] = HEX_DIGITS[byteValue >>> 4];
            hexChars[(i * 2) + 1] = HEX_DIGITS[byteValue & 15];
            i++;
        }
        return new String(hexChars);
    }

    public static byte highByte(int value) {
        // The cast keeps bits 8-15, so 0x1234 gives 0x12.
        return truncateToByte(value >> 8);
    }

    public static byte truncateToByte(int value) {
        return (byte) value;
    }
}
