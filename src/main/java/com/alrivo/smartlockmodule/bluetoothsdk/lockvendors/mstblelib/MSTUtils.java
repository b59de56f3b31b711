package com.alrivo.smartlockmodule.bluetoothsdk.lockvendors.mstblelib;

import org.json.JSONArray;
import org.json.JSONException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Byte, checksum and Diffie-Hellman helpers of the MST lock protocol, and its GATT UUIDs.
 */
public class MSTUtils {

    public static final UUID MSTPrivateServiceUUID = UUID.fromString("a5f00001-7c3e-4b2a-9d61-0c2b5e8f4a10");
    public static final UUID MSTReadCharacteristicUUID = UUID.fromString("a5f00002-7c3e-4b2a-9d61-0c2b5e8f4a10");
    public static final UUID MSTWriteCharacteristicUUID = UUID.fromString("a5f00003-7c3e-4b2a-9d61-0c2b5e8f4a10");
    public static final UUID MSTNotifyDescriptorUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Shared with the locks of a system: [0] the generator, [1] the app-response secret, [2] the
     * device-response secret, [3] the key-block secret. A smart key's "a3" overwrites them.
     */
    public static final byte[][] dhAuthStaticValues = {
            {0x00, 0x00, 0x00, 0x05},
            {0x13, 0x57, (byte) 0x9B, (byte) 0xDF},
            {0x24, 0x68, (byte) 0xAC, (byte) 0xE0},
            {0x31, 0x41, 0x59, 0x26},
    };

    /** The largest 32-bit prime. */
    private static final BigInteger DH_PRIME = BigInteger.valueOf(4294967291L);

    /** base^exponent mod the 32-bit prime; all three as 4 bytes, high byte first. */
    public static byte[] DH32powmod(byte[] base, byte[] exponent) {
        long r = new BigInteger(1, base).modPow(new BigInteger(1, exponent), DH_PRIME).longValue();
        return new byte[]{(byte) (r >> 24), (byte) (r >> 16), (byte) (r >> 8), (byte) r};
    }

    public static byte IntAsByte(int value) {
        return (byte) value;
    }

    public static int ByteAsInt(byte value) {
        return value & 0xFF;
    }

    /** CRC-16 (polynomial 0x1021) of the first len bytes of data (at most size), starting from crc. */
    public static int MSTbleCalcCRC16(int len, byte[] data, int size, int crc) {
        for (int i = 0; i < len && i < size; i++) {
            crc ^= ByteAsInt(data[i]) << 8;
            for (int b = 0; b < 8; b++) crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
        }
        return crc;
    }

    /** The 16-bit word at offset, low byte first. */
    public static int BytesToWordLH(byte[] data, int offset) {
        return ByteAsInt(data[offset]) | ByteAsInt(data[offset + 1]) << 8;
    }

    /** MD5 of the UTF-8 text, as lower-case hex. */
    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] hexStringToByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    /** "yyyy-MM-ddTHH:mm:ss" (anything after is ignored); null when the text is not such a date. */
    public static Date parseDateTime(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static byte[] getByteArrayFromJsonArray(JSONArray array) throws JSONException {
        byte[] data = new byte[array.length()];
        for (int i = 0; i < data.length; i++) data[i] = (byte) array.getInt(i);
        return data;
    }

    /** The text up to the first 0x00 or 0xFF fill byte, trimmed. */
    public static String byteArrToTxtString(byte[] data) {
        int end = 0;
        while (end < data.length && data[end] != 0 && data[end] != (byte) 0xFF) end++;
        return new String(data, 0, end, StandardCharsets.UTF_8).trim();
    }
}
