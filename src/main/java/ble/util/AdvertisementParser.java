/*
 * Walks a raw BLE advertisement record by record, each a length byte, a type byte and length-1
 * data bytes, read little-endian. Service UUID lists of types 2, 3, 6 and 7 are collected into a
 * local list, type 9 (complete local name) is decoded as UTF-8, and other types are skipped. Only
 * the name is returned, empty when none is found.
 */
package ble.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class AdvertisementParser {
    public static String parseAdvertisement(byte[] advData) {
        String name = "";
        List<UUID> uuids = new ArrayList();
        ByteBuffer buffer = ByteBuffer.wrap(advData).order(ByteOrder.LITTLE_ENDIAN);

        // A record needs at least three bytes to start; a zero length or a length that overruns
        // the buffer ends parsing.
        while (buffer.remaining() > 2) {
            // Masked to 0..255 because Java bytes are signed.
            int length = buffer.get() & 0xFF;
            if (length == 0) {
                break;
            }
            byte type = buffer.get();
            if (length - 1 > buffer.remaining()) {
                break;
            }
            switch (type) {
                case 2:
                case 3:
                    // Each pass reads one 16-bit UUID; e.g. length 5 (type plus four bytes) reads
                    // two, leaving length 1.
                    while (length >= 2 && buffer.remaining() >= 2) {
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                        length = length - 2;
                    }
                    break;
                case 6:
                case 7:
                    while (length >= 16 && buffer.remaining() >= 16) {
                        // Little-endian order puts the low 64 bits first, so lsb is read before
                        // msb.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                        length = length - 16;
                    }
                    break;
                case 9:
                    // length counts the type byte, so the name has length-1 bytes; a later type 9
                    // record replaces an earlier name.
                    byte[] nameBytes = new byte[(length - 1)];
                    buffer.get(nameBytes);
                    try {
                        name = new String(nameBytes, "utf-8");
                        break;
                    } catch (UnsupportedEncodingException e) {
                        Log.e(AdvertisementParser.class.getName(), "UTF9 not unspported. This should be impossible.", e);
                        break;
                    }
                default:
                    ((Buffer) buffer).position((buffer.position() + length) - 1);
                    break;
            }
        }
        return name;
    }
}
