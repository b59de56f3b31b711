/* Stand-in for a device: a Häfele lock in Bluetooth range, played through Robolectric's shadows (README, "Stand-ins"). */
package com.alrivo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

/**
 * STAND-IN for a Häfele Bluetooth door lock (hardware that can't be had), played through
 * Robolectric's Bluetooth shadows. It serves the app's vendor 2 (HaefeleLockAPIImpl) and the
 * embedded SDK (vendor 10, legacy authentication).
 * <p>
 * State, one object a lock: {"number":12, "area":3, "authVersion":2, "rssi":-60, "pathLoss":30,
 * "result":0, "key":"&lt;Base64&gt;", "fault":"..."}. Only number is needed. It advertises, every
 * 100 ms while a scan runs, the lock service 713D0000-… and the device-information service 0x180a,
 * manufacturer data 0x0454 "Hafele\0", its Base64 name (number high, low, area) as complete local
 * name and device name, at signal rssi and TX power rssi + pathLoss.
 * <p>
 * GATT (service 713D0000, the app writes 713D0003, the lock notifies on 713D0002): once the app
 * enables notifications the lock sends its challenge (auth version bits in byte 9: 1, 3 or 7 for
 * versions 1-3); it checks the CRC of the app response, sends response 2 (its nonce in bytes 5-6),
 * collects the key blocks, checks the key frame's CRC and answers: invalid card data (00 03) when
 * the key's CRC is wrong or its bytes differ from "key" (if given), else the result frame with
 * "result" (0 = open). A wrong app-response CRC makes it request the end of the session (FF).
 * "fault": "challengeCrc" / "responseCrc" sends that frame with a wrong CRC; "noResult" never
 * answers the key; "shortResult" answers it with a result frame of 3 bytes; "drop" drops the link
 * right after its challenge. Every answer arrives through the main looper, as over the air.
 */
public final class HafeleLockStandIn {
    private static final UUID SERVICE = UUID.fromString("713D0000-503E-4C75-BA94-3148F18D941E");
    private static final UUID APP_WRITES = UUID.fromString("713D0003-503E-4C75-BA94-3148F18D941E");
    private static final UUID LOCK_NOTIFIES = UUID.fromString("713D0002-503E-4C75-BA94-3148F18D941E");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final JSONObject state;
    private final int number;
    private final String fault;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final ScanResult advertisement;
    private final Handler air = new Handler(Looper.getMainLooper());
    private final Random random = new Random();

    /** Puts each lock of the list in range; null puts none. */
    public static void place(JSONArray locks) throws JSONException {
        for (int i = 0; locks != null && i < locks.length(); i++) {
            new HafeleLockStandIn(locks.getJSONObject(i), i).advertise();
        }
    }

    private HafeleLockStandIn(JSONObject state, int index) throws JSONException {
        this.state = state;
        number = state.getInt("number");
        fault = state.optString("fault");
        String name = Base64.encodeToString(new byte[] {(byte) (number >> 8), (byte) number, (byte) state.optInt("area")}, Base64.NO_WRAP);
        int rssi = state.optInt("rssi", -60);
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(String.format("C4:1E:00:00:00:%02X", index));
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(Session::new);

        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        field(record, 0x01, new byte[] {6});
        field(record, 0x07, uuid.array());
        field(record, 0x03, new byte[] {0x0a, 0x18});
        field(record, 0xff, new byte[] {0x54, 0x04, 'H', 'a', 'f', 'e', 'l', 'e', 0});
        field(record, 0x0a, new byte[] {(byte) (rssi + state.optInt("pathLoss", 30))});
        field(record, 0x09, name.getBytes());
        advertisement = new ScanResult(device, 0x11, 1, 0, 0xff, 127, rssi, 0,
                ScanRecord.parseFromBytes(record.toByteArray()), SystemClock.elapsedRealtimeNanos());
    }

    private static void field(ByteArrayOutputStream record, int type, byte[] data) {
        record.write(data.length + 1);
        record.write(type);
        record.write(data, 0, data.length);
    }

    /** Each running scan whose filters let the lock through hears it; again in 100 ms. */
    private void advertise() {
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                if (scan.scanCallback() != null && matches(scan.scanFilters())) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                }
            }
        }
        air.postDelayed(this::advertise, 100);
    }

    private boolean matches(List<ScanFilter> filters) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter filter : filters) {
            if (filter.matches(advertisement)) return true;
        }
        return false;
    }

    /** The lock's CRC: polynomial 0x8408 over bytes 1 to end - 1, inverted. */
    static int crc(int crc, byte[] frame, int end) {
        for (int i = 1; i < end; i++) {
            crc ^= frame[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
            }
        }
        return (crc ^ 0xFFFF) & 0xFFFF;
    }

    private static int storedCrc(byte[] frame, int at) {
        return (frame[at] & 0xFF) | (frame[at + 1] & 0xFF) << 8;
    }

    /** One connection: the lock's side of the GATT exchange, between the phone and the app. */
    private final class Session extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notifier =
                new BluetoothGattCharacteristic(LOCK_NOTIFIES, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        private final byte[] nonce = new byte[4];
        private final TreeMap<Integer, byte[]> blocks = new TreeMap<>();
        private int crc1;
        private int crc2;
        private int crc3 = -1;
        private int blockCount;

        Session(BluetoothGatt gatt) {
            this.gatt = gatt;
            app = shadowOf(gatt).getGattCallback();
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notifier.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notifier);
            service.addCharacteristic(new BluetoothGattCharacteristic(APP_WRITES,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notifier);
            shadowOf(gatt).setGattCallback(this);
            air.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // as over the air: later, and never to a closed connection
            air.post(() -> {
                if (!shadowOf(gatt).isClosed()) app.onConnectionStateChange(gatt, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
            if (descriptor.getCharacteristic() == notifier
                    && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                air.post(this::challenge);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (APP_WRITES.equals(characteristic.getUuid()) && status == BluetoothGatt.GATT_SUCCESS) {
                byte[] frame = characteristic.getValue().clone();
                air.post(() -> received(frame));
            }
        }

        private void challenge() {
            byte[] frame = new byte[13];
            random.nextBytes(frame);
            frame[0] = 0;
            frame[1] = 1;
            frame[2] = 1;
            frame[9] = (byte) ((1 << state.optInt("authVersion", 2)) - 1);
            crc1 = crc(number, frame, 11);
            send(frame, crc1, fault.equals("challengeCrc"));
            if (fault.equals("drop")) onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
        }

        private void received(byte[] frame) {
            if (crc3 < 0) {
                appResponse(frame);
            } else {
                keyBlock(frame);
            }
        }

        /** 00 01 02 00 01 00 version 01×6 nonce0 nonce1 crc: its CRC covers bytes 1-16, CRC field zeroed. */
        private void appResponse(byte[] frame) {
            if (frame.length != 17 || frame[1] != 1 || frame[2] != 2) return;
            byte[] zeroed = frame.clone();
            zeroed[15] = zeroed[16] = 0;
            if (crc(crc1, zeroed, 17) != storedCrc(frame, 15)) {
                transmit(new byte[] {(byte) 0xFF});
                return;
            }
            crc2 = storedCrc(frame, 15);
            nonce[0] = frame[13];
            nonce[1] = frame[14];
            byte[] response = new byte[9];
            random.nextBytes(response);
            response[0] = 0;
            response[1] = 1;
            response[2] = 2;
            nonce[2] = response[5];
            nonce[3] = response[6];
            crc3 = crc(crc2, response, 7);
            send(response, crc3, fault.equals("responseCrc"));
        }

        /**
         * Block i carries bytes 16i.. of [crc lo, crc hi, key], highest index first. The CRC (seeded with
         * the challenge's) covers 00, crc2, nonce, crc3, key from byte 1.
         */
        private void keyBlock(byte[] block) {
            if (blocks.isEmpty()) blockCount = block[0] + 1;
            blocks.put((int) block[0], Arrays.copyOfRange(block, 1, block.length));
            if (blocks.size() < blockCount) return;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] part : blocks.values()) out.write(part, 0, part.length);
            byte[] data = out.toByteArray();
            byte[] key = Arrays.copyOfRange(data, Math.min(2, data.length), data.length);
            ByteBuffer frame = ByteBuffer.allocate(key.length + 9).order(ByteOrder.LITTLE_ENDIAN);
            frame.put((byte) 0).putShort((short) crc2).put(nonce).putShort((short) crc3).put(key);
            boolean valid = data.length > 2 && crc(crc1, frame.array(), frame.capacity()) == storedCrc(data, 0)
                    && (!state.has("key") || Arrays.equals(key, Base64.decode(state.optString("key"), Base64.DEFAULT)));
            if (!valid) {
                transmit(new byte[] {0, 3});
            } else if (fault.equals("shortResult")) {
                transmit(new byte[] {0, 2, 0});
            } else if (!fault.equals("noResult")) {
                transmit(new byte[] {0, 2, 0, 0, 0, 0, 0, (byte) state.optInt("result")});
            }
        }

        /** Sends frame with crc in its last two bytes, low byte first (a wrong one for a fault). */
        private void send(byte[] frame, int crc, boolean wrong) {
            int sent = wrong ? crc ^ 0x5A5A : crc;
            frame[frame.length - 2] = (byte) sent;
            frame[frame.length - 1] = (byte) (sent >> 8);
            transmit(frame);
        }

        private void transmit(byte[] frame) {
            notifier.setValue(frame);
            app.onCharacteristicChanged(gatt, notifier, frame);
        }
    }
}
