package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import ble.packet.RawPacket;
import ble.util.DelayedTaskScheduler;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class LockController extends BluetoothGattCallback {
    private final UUID serviceUuid;
    private final UUID writeCharacteristicUuid;
    private final UUID notifyCharacteristicUuid;
    private final UUID descriptorUuid;

    /**
     * The hash code keeps log lines from separate controller instances apart.
     */
    private final String tag = "BLEHandler-" + hashCode();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private final BleListener listener;
    private final DelayedTaskScheduler notificationScheduler = new DelayedTaskScheduler();
    private final DelayedTaskScheduler discoveryScheduler = new DelayedTaskScheduler();
    /**
     * This counts reconnect attempts for a drop that happens before the characteristics are found.
     * connect() resets it to 1.
     */
    private int retriesLeft = 3;

    public static LockController create(BleListener listener) {
        return new LockController(
                listener,
                BleUuids.serviceUuid,
                BleUuids.writeCharacteristicUuid,
                BleUuids.notifyCharacteristicUuid,
                BleUuids.descriptorUuid
        );
    }

    /**
     * helper routine to return the name that matches the given gatt status
     * @param status status of the gatt operation
     * @return string representing gatt operation.
     */
    private static String gattStatusName(int status) {
        // Unlisted codes are printed in hex. For example, 133 gives "UNKNOWN(0x85)".
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS: return "GATT_SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED: return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED: return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION: return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED: return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET: return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH: return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION: return "GATT_INSUFFICIENT_ENCRYPTION";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED: return "GATT_CONNECTION_CONGESTED";
            case BluetoothGatt.GATT_FAILURE: return "GATT_FAILURE";
            default: return "UNKNOWN(0x" + Integer.toHexString(status) + ")";
        }
    }
    /**
     * helper routine to return name of the specified connection state
     * @param newState bluetooth connection  state (e.g. STATE_CONNECTED...)
     * @return string representing connection state
     */
    private static String connectionStateName(int newState) {
        switch (newState) {
            case BluetoothGatt.STATE_CONNECTED:       return "STATE_CONNECTED"; //  2
            case BluetoothGatt.STATE_CONNECTING:      return "STATE_CONNECTING"; //  1;
            case BluetoothGatt.STATE_DISCONNECTED:    return "STATE_DISCONNECTED"; //  0;
            case BluetoothGatt.STATE_DISCONNECTING:   return "STATE_DISCONNECTING"; //  3;
            default:                    return "UNKNOWN(" + newState + ")";
        }
    }

    public void disableNotifications() {
        setNotificationEnabled(false);
    }
    public void close() {
        Log.d(tag, "Closing GATT");
        // gatt is cleared afterwards so that a later connect() opens a fresh connection instead of
        // being ignored; writeData then refuses to write, and pending discovery and notification
        // steps are cancelled.
        BluetoothGatt bluetoothGatt = this.gatt;
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
        gatt = null;
        writeCharacteristic = null;
        discoveryScheduler.cancelPending();
        notificationScheduler.cancelPending();
    }
    public void connect(Context context, BluetoothDevice device) {
        // Only one connection per controller is allowed. A second call is a no-op while gatt is
        // set.
        if (gatt == null) {
            Log.d(tag, "connectToBleDevice("+ device.getName() + " - " + device.getAddress() + ") starting GATT connection...");

            // Clearing these matters because the STATE_DISCONNECTED branch treats null
            // characteristics as "discovery not finished" and retries.
            this.writeCharacteristic = null;
            this.notifyCharacteristic = null;
            // This allows one reconnect after a drop before discovery. A second drop reports
            // onDisconnected.
            this.retriesLeft = 1;

            // autoConnect is false, which makes this a direct connection attempt.
            gatt = device.connectGatt(context, false, this);
        } else {
            Log.d(tag, "connectToBleDevice("+ device.getName() + " - " + device.getAddress() + ") GATT connection already exists...");
        }
    }

    /**
     * Enable or disable notifications/indications for a given characteristic.
     *
     * @param enable If true, enable notification.  False otherwise.
     */
    private void setNotificationEnabled(boolean enable) {
        byte[] value = enable ?
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

        if (this.notifyCharacteristic == null) {
            Log.e(tag, "Can not write notification state to null Characteristic");
            return;
        }

        // The descriptor value is set first because writeDescriptor sends whatever value the
        // descriptor holds.
        final BluetoothGattDescriptor clientConfig = this.notifyCharacteristic.getDescriptor(descriptorUuid);
        clientConfig.setValue(value);

        final BluetoothGatt theGatt = gatt;
        if (theGatt != null) {

            boolean success;
            // This only starts an asynchronous write. The outcome is logged but never reported to
            // the listener.
            success = theGatt.writeDescriptor(clientConfig);
            Log.v(tag, "Wrote Notification state: " + enable + " to bluetoothGatt == " + success);
        }
    }


    /**
     * write the supplied data stream to the bluetooth peripheral.
     * @param data data to write to the peripheral
     */
    public void writeData(byte[] data) {


        if (this.writeCharacteristic == null) {
            Log.e(tag, "Can not write data to null Characteristic");
            return;
        }

        // set the data to write
        this.writeCharacteristic.setValue(data);

        // write the data
        boolean success;
        success = gatt.writeCharacteristic(writeCharacteristic);

        // false means the write never started, so the failure is reported at once. On true, the
        // result arrives later in onCharacteristicWrite.
        if (!success) {
            Log.e(tag, "writeDataToBluetooth("+data.length+" bytes) - write operation was NOT initiated successfully" );
            this.listener.onWriteFailed();
        }
        else {
            Log.v(tag, "writeDataToBluetooth("+data.length+" bytes) - write operation was initiated successfully");
        }
    }

    private LockController(BleListener listener, UUID serviceUuid, UUID writeCharacteristicUuid, UUID notifyCharacteristicUuid, UUID descriptorUuid) {
        this.listener = listener;
        this.serviceUuid = serviceUuid;
        this.writeCharacteristicUuid = writeCharacteristicUuid;
        this.notifyCharacteristicUuid = notifyCharacteristicUuid;
        this.descriptorUuid = descriptorUuid;
    }

    /**
     * Enable notification of changes on the data characteristic for HB service
     */
    private void enableNotifications() {
        Log.v(tag, "enableNotification()");

        // The listener hears about this before either step runs.
        this.listener.onNotificationStarting();

        // The local flag routes notifications to onCharacteristicChanged, and the descriptor write
        // asks the peripheral to send them. Both are needed.
        this.gatt.setCharacteristicNotification(this.notifyCharacteristic, true);
        setNotificationEnabled(true);
    }

    /**
     * Starts service discovery, or reports the already known services right away.
     */
    public void discoverServices() {

        List<BluetoothGattService> services = this.gatt.getServices();
        // If services are already cached, onServicesDiscovered runs directly on this thread with
        // GATT_SUCCESS instead of waiting for the stack.
        if (services != null && services.size() > 0) {
            Log.d(tag, "Skipping service discovery because we already know about " + services.size() + " services");
            this.onServicesDiscovered(this.gatt, BluetoothGatt.GATT_SUCCESS);
        }
        else {
            boolean success = this.gatt.discoverServices();
            Log.d(tag, "Service discovery started: "+success);
        }
    }

    /**
     * Schedules enabling of notifications after a short delay.
     */
    public void scheduleNotificationEnable() {
        Log.d(tag, "onServicesDiscovered: Scheduling enabling of notifications for found HB service");

        // enableNotifications needs gatt and notifyCharacteristic set, so call this only after
        // onReady.
        notificationScheduler.schedule(this::enableNotifications, 110, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        // get the raw data
        final byte[] verbatim = characteristic.getValue();

        // and just send it to the listener
        this.listener.onDataReceived(verbatim);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.e(tag,"TODO: onCharacteristicRead()");
        super.onCharacteristicRead(gatt, characteristic, status);
        // get the raw data and send it to the listener just like with onCharacteristicChanged()
        final byte[] verbatim = characteristic.getValue();

        // and just send it to the listener
        this.listener.onDataReceived(verbatim);
    }

    /**
     * write callback -- Callback indicating the result of a characteristic write operation.
     * @param gatt          the gatt from onConnectionStateChanged()
     * @param characteristic    the BluetoothGattCharacteristic that the data was sent to
     * @param status        int containing success/failure status from the peripheral
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // The packet is built before the status check but only reaches the listener on success.
        RawPacket rawPacket = new RawPacket(characteristic.getValue());
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(tag, "onCharacteristicWrite failure status="+gattStatusName(status));
            this.listener.onWriteFailed();
        }
        else {
            // and just send it to the listener
            this.listener.onWriteComplete(rawPacket);
        }
    }

    /**
     * Connection State has changed (connected/disconnected)
     * @param gatt              BluetoothGatt for communicating with the remote peripheral device
     * @param status            int containing success/failure status from the peripheral
     * @param newState          the new connection state
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        Log.d(tag, "onConnectionStateChange: "+gattStatusName(status)+", new: "+connectionStateName(newState));

        // Status 133 is only logged. The newState branch below still decides whether to retry.
        if (status == 133) {
            Log.d(tag, "onConnectionStateChange: the dreaded stats=133 happened again");
        }


        // determine what the new state is
        switch (newState) {
        case BluetoothGatt.STATE_CONNECTED: {
            Log.d(tag, "Connect to GATT server. Scheduling service discovery.");

            // start service discovery after a short delay
            discoveryScheduler.schedule(this::discoverServices, 100, TimeUnit.MILLISECONDS);
            this.listener.onConnected();
            break;
        }
        case BluetoothGatt.STATE_CONNECTING: {
            Log.d(tag, "Connecting to GATT server...");
            break;
        }
        case BluetoothGatt.STATE_DISCONNECTING: {
            Log.d(tag, "Disconnecting to GATT server...");
            break;
        }
        case BluetoothGatt.STATE_DISCONNECTED: {
            // Checks run in order: no retries left, then characteristics already resolved, then
            // reconnect if a connection exists.
            if (retriesLeft == 0) {
                Log.d(tag, "Disconnected from GATT server. retryCount is 0. Giving up.");
            } else if (this.writeCharacteristic != null || this.notifyCharacteristic != null) {
                Log.d(tag, "Disconnected from GATT server after service discovery. Giving up.");
            } else if (this.gatt != null) {
                // This reconnects on the same GATT and returns early, so the listener sees no
                // onDisconnected for this drop.
                boolean success = this.gatt.connect();
                Log.d(tag, "Disconnected from GATT server during service discovery. retryCount is " + retriesLeft + ". Trying again. success="+success);
                // The counter is decremented only after the reconnect attempt. Starting from 1,
                // the second drop gives up.
                retriesLeft--;
                return;
            } else {
                Log.d(tag, "Disconnected from GATT server and gatt is null. Giving up.");
            }
            this.listener.onDisconnected();

            break;
        }
        }
    }

    /**
     * Services reported by the remote peripheral as being available.
     * checks services for validity (does it have our HB service and characteristics?) and if
     * present, tells the listener that the device is ready.
     * @param gatt          BluetoothGatt for communicating with the peripheral
     * @param status        status from the BLE stack
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        Log.d(tag, "onServicesDiscovered: "+gattStatusName(status));

        // Clearing these first means a failed discovery leaves writeData refusing to write, and a
        // later drop counts as "before discovery" and retries.
        this.writeCharacteristic = null;
        this.notifyCharacteristic = null;

        // status is not inspected. The result depends only on what getService finds.
        if (gatt == null) {
            Log.e(tag, "onServicesDiscovered(gatt==null): " + gattStatusName(status));
            return;
        }

        // check to see if the device presents the required service
        BluetoothGattService service = gatt.getService(this.serviceUuid);

        // required service not found
        if (service == null) {
            // enumerate all of the services this device has
            for (BluetoothGattService serviceItem: gatt.getServices()) {
                UUID uuid = serviceItem.getUuid();
                List<BluetoothGattCharacteristic> characteristics = serviceItem.getCharacteristics();
                Log.v(tag, "Device has service "+uuid+" with "+characteristics.size()+" characteristics");
                for (BluetoothGattCharacteristic characteristicItem: characteristics) {
                    Log.v(tag, "Device has service "+uuid+" with characteristic "+characteristicItem.getUuid());
                }
            }
        }

        if (service == null) {
            Log.w(tag, "onServicesDiscovered: Required service " + this.serviceUuid.toString() + " not found on Bluetooth device. aborting.");
            this.listener.onServicesNotFound();

            return;
        }

        // If only one characteristic is found, it stays assigned. A later drop then counts as
        // "after discovery" and is not retried.
        this.writeCharacteristic = service.getCharacteristic(writeCharacteristicUuid);
        this.notifyCharacteristic = service.getCharacteristic(notifyCharacteristicUuid);

        if (this.notifyCharacteristic == null || this.writeCharacteristic == null) {
            Log.w(tag, "onServicesDiscovered: Required characteristics not found on Bluetooth device. aborting.");
            this.listener.onServicesNotFound();

            return;
        }

        // onReady fires only when the service and both characteristics are present.
        this.listener.onReady();
    }

}
