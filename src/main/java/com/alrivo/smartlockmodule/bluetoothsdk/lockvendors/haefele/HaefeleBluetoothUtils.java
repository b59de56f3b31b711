package com.alrivo.smartlockmodule.bluetoothsdk.lockvendors.haefele;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Signal thresholds for finding a lock, and the scan record's service UUIDs. */
public class HaefeleBluetoothUtils {
    private final int rssiBatt;

    /**
     * @param rssiMin  weakest signal a scan still reports (no caller reads it)
     * @param rssiBatt a lock is used only when its signal is stronger than this
     */
    public HaefeleBluetoothUtils(int rssiMin, int rssiBatt) {
        this.rssiBatt = rssiBatt;
    }

    public int getRSSI_Batt() {
        return rssiBatt;
    }

    /** The 16- and 128-bit service UUIDs listed in a raw scan record. */
    public static List<UUID> parseUuids(byte[] scanRecord) {
        List<UUID> uuids = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            if (length == 0 || length - 1 > buffer.remaining()) {
                break;
            }
            int type = buffer.get();
            int end = buffer.position() + length - 1;
            while ((type == 2 || type == 3) && buffer.position() + 2 <= end) {
                uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort() & 0xFFFF)));
            }
            while ((type == 6 || type == 7) && buffer.position() + 16 <= end) {
                long lsb = buffer.getLong();
                uuids.add(new UUID(buffer.getLong(), lsb));
            }
            buffer.position(end);
        }
        return uuids;
    }
}
