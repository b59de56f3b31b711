/* Stand-in for a device: an MST lock in Bluetooth range, played through Robolectric's shadows (README, "Stand-ins"). */
package com.alrivo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.alrivo.smartlockmodule.bluetoothsdk.lockvendors.mstblelib.MSTUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;

/**
 * STAND-IN for an MST door lock in Bluetooth range (a device, which can't be had here), played
 * through Robolectric's Bluetooth shadows. It advertises its 8-character name and answers, from its
 * own state, the exchange MSTBleDevice describes: challenge, device response (or 03 01 when the app
 * does not know its secrets), key result (byte 6 = 0 when the key names its system code and room and
 * it is not set to refuse), door state; a type 1 or 8 lock also tells its description and name.
 * State, one object per lock: {"systemCode":300,"room":101,"type":0,"rssi":-60,"mains":false,
 * "refuse":false,"name":"","auth":"Base64 of 16 bytes, default: the app's own","authMode":2}; authMode is
 * the auth mode its challenge offers.
 * Key data it reads (40 bytes, words low byte first): system code, then up to 19 room numbers.
 */
public final class MstLockStandIn {

    private final JSONObject state;
    private final int systemCode;
    private final int room;
    private final byte[][] auth = new byte[4][];
    private final Handler main = new Handler(Looper.getMainLooper());

    public static void place(BluetoothAdapter adapter, JSONArray locks) throws JSONException {
        for (int i = 0; locks != null && i < locks.length(); i++) new MstLockStandIn(adapter, i, locks.getJSONObject(i));
    }

    private MstLockStandIn(BluetoothAdapter adapter, int index, JSONObject state) throws JSONException {
        this.state = state;
        systemCode = state.getInt("systemCode");
        room = state.getInt("room");
        byte[] a = state.has("auth") ? Base64.decode(state.getString("auth"), Base64.DEFAULT) : null;
        for (int i = 0; i < 4; i++) auth[i] = a == null ? MSTUtils.dhAuthStaticValues[i].clone() : Arrays.copyOfRange(a, 4 * i, 4 * i + 4);
        long v = (state.optBoolean("mains") ? 1L << 31 : 0) | (systemCode & 0x3FFL) << 20
                | (state.optInt("type") & 0xFL) << 16 | (room & 0xFFFL) << 4;
        for (int i = 1; i < 8; i++) v ^= v >> 4 * i & 0xF;
        // The address is built from the lock's index in the list, so the first lock gets
        // 02:00:00:00:00:00 and the second 02:00:00:00:00:01, whereas a real device carries its
        // own fixed address.
        BluetoothDevice device = adapter.getRemoteDevice(String.format("02:00:00:00:00:%02X", index));
        shadowOf(device).setName(String.format("%08X", v));
        shadowOf(device).setGattConnectionInterceptor(gatt -> new Link(gatt, device.getAddress()));
        // The signal strength is a fixed value from the state (default -60), whereas a real
        // device's RSSI is measured by the phone's radio and changes with distance.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, 0, 1, 0, 255, 127, state.optInt("rssi", -60), 0, null, 0));
    }

    /** One connection: stands between the gatt and the app's callback to see what the app writes. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic read;
        private final byte[] secret = new byte[4];
        private byte[] session;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Link(BluetoothGatt gatt, String address) {
            this.gatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            BluetoothGattService service = new BluetoothGattService(MSTUtils.MSTPrivateServiceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            read = new BluetoothGattCharacteristic(MSTUtils.MSTReadCharacteristicUUID, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
            read.addDescriptor(new BluetoothGattDescriptor(MSTUtils.MSTNotifyDescriptorUUID, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(read);
            service.addCharacteristic(new BluetoothGattCharacteristic(MSTUtils.MSTWriteCharacteristicUUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(read);
            main.post(() -> shadow.notifyConnection(address));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean enabled = !Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, d, status);
            if (enabled) main.post(this::challenge);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] frame = c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            main.post(() -> receive(frame));
        }

        private void challenge() {
            new SecureRandom().nextBytes(secret);
            Calendar now = Calendar.getInstance();
            byte[] m = {1, (byte) state.optInt("authMode", 2), 0, 0, 0, 0, (byte) (now.get(Calendar.YEAR) % 100), (byte) (now.get(Calendar.MONTH) + 1),
                    (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                    (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND), 0, 0, 0, 0};
            System.arraycopy(MSTUtils.DH32powmod(auth[0], secret), 0, m, 2, 4);
            send(withCrc(m));
        }

        /** Frames as the app sends them; a message is complete with its last frame. */
        private void receive(byte[] frame) {
            int header = frame[0] & 0xFF;
            if ((header & 0x0F) == 0) received.reset();
            received.write(frame, 1, frame.length - 1);
            if (header >> 4 != (header & 0x0F)) return;
            byte[] m = received.toByteArray();
            if (m[0] == 1 && m.length == 12) appResponse(m);
            else if (m[0] == 2 && m.length == 2) description();
            else if (m[0] == 2 && session != null) key(m);
        }

        private void appResponse(byte[] m) {
            byte[] k = MSTUtils.DH32powmod(Arrays.copyOfRange(m, 2, 6), secret);
            byte[] proof = withCrc(new byte[]{1, 5, m[2], m[3], m[4], m[5], (byte) (k[0] ^ auth[1][0]),
                    (byte) (k[1] ^ auth[1][1]), (byte) (k[2] ^ auth[1][2]), (byte) (k[3] ^ auth[1][3]), 0, 0});
            if (!Arrays.equals(proof, m)) {
                send(new byte[]{3, 1});
                return;
            }
            session = new byte[4];
            byte[] r = new byte[11];
            r[0] = 1;
            r[1] = 4;
            for (int i = 0; i < 4; i++) {
                r[2 + i] = (byte) (k[i] ^ auth[2][i]);
                session[i] = (byte) (k[i] ^ auth[3][i]);
            }
            send(withCrc(r));
        }

        private void description() {
            byte[] desc = Arrays.copyOf(("Door " + room).getBytes(StandardCharsets.UTF_8), 16);
            byte[] name = state.optString("name").getBytes(StandardCharsets.UTF_8);
            byte[] m = Arrays.copyOf(desc, 16 + Math.min(name.length, 32));
            System.arraycopy(name, 0, m, 16, m.length - 16);
            send(m);
        }

        private void key(byte[] m) {
            byte[] key = new byte[m.length - 1];
            for (int i = 0; i < key.length; i++) key[i] = (byte) (m[i + 1] ^ session[i & 3]);
            boolean open = !state.optBoolean("refuse") && MSTUtils.BytesToWordLH(key, 0) == systemCode;
            boolean forRoom = false;
            for (int i = 2; i < 40; i += 2) forRoom |= MSTUtils.BytesToWordLH(key, i) == room;
            // The verdict is only reported, in byte 6 of this message; nothing opens here, whereas
            // a real lock acts on a key it accepts.
            byte[] result = {2, (byte) systemCode, (byte) (systemCode >> 8), (byte) room, (byte) (room >> 8),
                    (byte) state.optInt("type"), (byte) (open && forRoom ? 0 : 1), 0, 0, 0, 0, 0, 0, 0, 0, 0x08};
            send(result);
            send(new byte[]{2});
        }

        private byte[] withCrc(byte[] m) {
            int crc = MSTUtils.MSTbleCalcCRC16(m.length - 2, m, m.length, 0);
            m[m.length - 2] = (byte) crc;
            m[m.length - 1] = (byte) (crc >> 8);
            return m;
        }

        /** Notifies the message in frames of at most 20 bytes. */
        private void send(byte[] m) {
            int frames = (m.length + 18) / 19;
            for (int i = 0; i < frames; i++) {
                byte[] frame = new byte[Math.min(19, m.length - 19 * i) + 1];
                frame[0] = (byte) (frames == 1 ? 0 : (frames - 1) << 4 | i);
                System.arraycopy(m, 19 * i, frame, 1, frame.length - 1);
                read.setValue(frame);
                app.onCharacteristicChanged(gatt, read);
            }
        }
    }
}
