/*
 * Opens a lock over Bluetooth LE and reports each step to the app as a local broadcast Intent.
 * openDoor starts a scan filtered on the lock's service UUID, and handleCallback connects to the
 * first device whose Base64 name carries the configured lock number or one of the listed special
 * areas. The GATT callback then discovers the service, enables notifications and passes each
 * notification to checkCharacteristicChange. That method advances the static communicationState
 * through challenge, device response and key result, and sentAuthToLock, sendAppResponse,
 * deviceResponse and sendBlock answer with CRC-checked messages. Most stages post a timeout
 * Runnable on one Handler and record their progress in lvl, and the GATT disconnect callback
 * broadcasts ACTION_FINISH_OPEN.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.lockvendors.haefele;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alrivo.smartlockmodule.bluetoothsdk.ServicesManager;
import com.alrivo.smartlockmodule.bluetoothsdk.utils.encoding.HexUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * One instance serves one lock target (lockName, specialArea, keyData); openDoor resets only
 * communicationState and lvl before a new session starts.
 */
public class HaefeleLockAPIImpl {
    private static final String TAG = HaefeleLockAPIImpl.class.getSimpleName() + ":BLE-SDK";

    /**
     * Static, so all instances share one protocol state; checkCharacteristicChange raises it 0, 1,
     * 2, 3, 4 as it tests each notification, and the constructor and openDoor reset it to 0.
     */
    private static int communicationState;
    private final Context context;
    /**
     * Created with new Handler(), so it is bound to the Looper of the thread that runs the
     * constructor; every timeout and delayed protocol step is posted here.
     */
    private final Handler handler;

    /**
     * The 713D0003 characteristic, which the app writes its answer and key blocks to.
     */
    private BluetoothGattCharacteristic bleReadCharacteristic;
    /**
     * The 713D0002 characteristic, on which notifications are enabled and whose 2902 descriptor is
     * cleared again in disconnectFromBleDevice.
     */
    private BluetoothGattCharacteristic bleWriteCharacteristic;
    private HaefeleBleDevice bleDevice;
    private BluetoothGatt bluetoothGatt;
    /**
     * Cleared in enableNotification and set when a challenge arrives; the 400 ms check in
     * rWait_Device_Challenge reads it.
     */
    private boolean isNotiEnabled;
    /**
     * The last answer array written by sendAppResponse; onCharacteristicWrite compares against it
     * by reference, not by content.
     */
    private byte[] responseData;

    /**
     * Each field keeps the most recently posted Runnable of its kind, so handler.removeCallbacks
     * cancels exactly that instance; a new post replaces the field.
     */
    private Runnable rDiscover_Devices;
    private Runnable rConnect_Discover_Services;
    private Runnable rWait_Device_Challenge;
    private Runnable rWait_Device_Response;
    private Runnable rWait_Disconnect;
    private Runnable rApp_Response;
    private Runnable rSend_Keydata;
    private Runnable rWait_Key_Message_Data;
    private Runnable rTimeout_disc_service;
    private Runnable rTimeout_bleConnect;

    private String lockName;

    private String specialArea;
    /**
     * Index of the key data block being written; set to 0 by the first rSend_Keydata and raised by
     * one on each confirmed block write.
     */
    private int messagePart;
    private byte[] keyData;
    private boolean isScanning;
    /**
     * Values set in order: 0 in openDoor, 1 connected, 3 services found, 4 notification requested,
     * 5 challenge, 6 answer sent, 7 device response, 8 block sent, 9 lock open.
     */
    private int lvl; // progress of the open sequence; timeouts skip disconnecting once a later stage is reached

    private ServicesManager cServiceManager;
    private ScanCallback cScanCallback;
    /**
     * Drives the session from GATT events: connection starts discovery, discovery schedules
     * enableNotification, notifications go to checkCharacteristicChange, and confirmed writes pace
     * the key blocks.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.v(TAG, "Connected to GATT server.");
                rTimeout_disc_service = new Runnable() {
                    public void run() {
                        Log.v(TAG, "t14");
                        broadcastUpdate("com.alrivo.smartLockModule.hfblelib.ERROR_DISCOVER_SERVICES");
                        closeGattErr();
                    }
                };

                // Gives discovery 3 s; onServicesDiscovered cancels it, otherwise closeGattErr
                // closes the GATT without a disconnect.
                handler.postDelayed(rTimeout_disc_service, 3000);

                // Attempts to discover services after successful connection.
                lvl = 1;
                // stopLeScan also removes rDiscover_Devices, whose run would otherwise broadcast
                // ACTION_SCAN_TIMEOUT and cancel the connect timeout during the session.
                stopLeScan();
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.v(TAG, "Disconnected from GATT server.");
                // Every session that gets as far as a connection ends here. The connect timeout and
                // the pending protocol steps that use the device and GATT are cancelled, the GATT
                // is closed and cleared, and ACTION_FINISH_OPEN is sent.
                handler.removeCallbacks(rTimeout_bleConnect);
                handler.removeCallbacks(rApp_Response);
                handler.removeCallbacks(rSend_Keydata);
                bluetoothGatt.close();
                bluetoothGatt = null;
                bleDevice = null;
                broadcastUpdate("com.alrivo.smartLockModule.hfblelib.ACTION_FINISH_OPEN");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Cleared first so a failed lookup below leaves no characteristic from an earlier
            // session in place.
            bleReadCharacteristic = null;
            bleWriteCharacteristic = null;
            lvl = 3;
            // The discovery timeout is removed before the lookups, so when any of them returns
            // early nothing further is posted here and the session ends only through the 10 s
            // rTimeout_bleConnect.
            handler.removeCallbacks(rTimeout_disc_service);
            Log.v(TAG, "services discovered");
            if (gatt == null) {
                return;
            }

            // The same service UUID the scan filter in scanLeDevice uses.
            BluetoothGattService bleGattService = gatt.getService(UUID.fromString("713D0000-503E-4C75-BA94-3148F18D941E"));
            // check if the service is available
            if (bleGattService == null) {
                return;
            }

            bleReadCharacteristic = bleGattService.getCharacteristic(UUID.fromString("713D0003-503E-4C75-BA94-3148F18D941E"));
            if (bleReadCharacteristic == null) {
                return;
            }

            bleWriteCharacteristic = bleGattService.getCharacteristic(UUID.fromString("713D0002-503E-4C75-BA94-3148F18D941E"));
            // check if the characteristic is available
            if (bleWriteCharacteristic == null) {
                return;
            }

            rConnect_Discover_Services = new Runnable() {
                public void run() {
                    Log.v(TAG, "t2");
                    enableNotification();
                }
            };

            // enableNotification runs 300 ms later on the handler thread.
            handler.postDelayed(rConnect_Discover_Services, 300);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            try {
                Log.v(TAG, "onCharacteristicWrite: value=" + HexUtils.bytesToHex(characteristic.getValue()) + "; status=" + status);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // == compares array references, so this branch runs only for the exact array
                    // that sendAppResponse passed to setValue.
                    if (characteristic.getValue() == responseData) {
                        Log.v(TAG, "device response: " + HexUtils.bytesToHex(characteristic.getValue()));
                        // After the answer write succeeds only a 600 ms deadline is started; the
                        // device's response arrives later as a notification.
                        waitForDeviceResponse();
                    } else if (bleDevice.getKeydataBlkSize() > 0 && characteristic.getValue() == bleDevice.getKeydataBlk(messagePart)) {
                        //auth is done, send keydata
                        Log.v(TAG, "wrote block " + messagePart + ": " + HexUtils.bytesToHex(characteristic.getValue()));
                        // With 3 blocks: after block 0 messagePart becomes 1 and block 1 is
                        // posted, after block 1 it becomes 2, and after block 2 it becomes 3,
                        // which is not below 3, so the key result wait starts.
                        messagePart++;
                        if (messagePart < bleDevice.getKeydataBlkSize()) {
                            rSend_Keydata = new Runnable() {
                                public void run() {
                                    // messagePart is read when the Runnable runs, so block 1 logs
                                    // t7, block 2 t8.
                                    Log.v(TAG, "t" + (messagePart + 6));
                                    sendBlock(messagePart);
                                }
                            };
                            // Blocks go out one at a time, 50 ms after the previous write is
                            // confirmed.
                            handler.postDelayed(rSend_Keydata, 50);
                        } else {
                            // all blocks written, wait for the key result
                            rWait_Key_Message_Data = new Runnable() {
                                public void run() {
                                    Log.v(TAG, "t11");
                                    broadcastUpdate("com.alrivo.smartLockModule.hfblelib.ERROR_KEY_RESULT");
                                    // lvl reaches 9 only on a successful open, so after that the
                                    // late timeout still broadcasts but leaves the disconnect
                                    // already under way alone.
                                    if (lvl < 9) {
                                        disconnectFromBleDevice();
                                    }
                                }
                            };

                            // The lock has 6 s to report the key result; the key result branch and
                            // authFailed cancel this.
                            handler.postDelayed(rWait_Key_Message_Data, 6000);
                        }
                    }
                }
            } catch (UnknownError e) {
                Log.v(TAG, "write failed");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            Log.v(TAG, "received data: " + HexUtils.bytesToHex(data));

            checkCharacteristicChange(data);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // No step waits on this callback; enableNotification relies on its 400 ms timer
            // instead.
            if (UUID.fromString("00002902-0000-1000-8000-00805f9b34fb").equals(descriptor.getUuid())) {
                Log.v(TAG, "Received descriptor to write : " + descriptor.getUuid());
            }
        }
    };

    private final HaefeleBluetoothUtils bluetoothUtils;

    /**
     * lockName must parse as a decimal integer and specialArea must be a comma-separated list of
     * them, as handleCallback reads both; keyData is stored as given, and new Handler() needs a
     * thread with a Looper.
     */
    public HaefeleLockAPIImpl(ServicesManager servicesManager, HaefeleBluetoothUtils bluetoothUtils, final Context context, final byte[] keyData, String lockName, String specialArea) {
        this.bluetoothUtils = bluetoothUtils;
        this.context = context;
        this.keyData = keyData;
        this.lockName = lockName;
        this.specialArea = specialArea;

        communicationState = 0;
        handler = new Handler();
        this.responseData = null;
        this.cServiceManager = servicesManager;
    }

    /**
     * Package-level static bridges that let ServiceUuidLeScanCallback reach the private
     * containsServiceUUID and handleCallback.
     */
    static boolean hasServiceUuid(HaefeleLockAPIImpl owner, UUID serviceUuid, byte[] scanRecord) {
        return owner.containsServiceUUID(serviceUuid, scanRecord);
    }

    static void onDeviceFound(HaefeleLockAPIImpl owner, BluetoothDevice device, int rssi) {
        owner.handleCallback(device, rssi);
    }

    /**
     * Used for a 00 03 message and for a challenge with no supported auth version; it cancels the
     * key result wait so no second error is broadcast.
     */
    private void authFailed() {
        handler.removeCallbacks(rWait_Key_Message_Data);
        broadcastUpdate("com.alrivo.smartLockModule.hfblelib.ERROR_AUTH_FAILED");
        disconnectFromBleDevice();
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get it.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Parses one notification by its leading bytes and the current communicationState; the 255 and
     * 00 03 checks apply at any stage.
     */
    private void checkCharacteristicChange(byte[] data) {
        int ct_ln = data.length;
        //only state message without data
        if (data.length == 0) return;

        // A first byte of 255 means the lock asks to end the session, so teardown starts without
        // further parsing.
        if (HaefeleUtils.byteAsInt(data[0]) == 255) {
            disconnectFromBleDevice();
            Log.v(TAG, "disconnect requested");
            return;
        }

        if (ct_ln >= 2 && HaefeleUtils.byteAsInt(data[0]) == 0 && HaefeleUtils.byteAsInt(data[1]) == 3) {
            authFailed();
            Log.v(TAG, "invalid card data");
            return;
        }

        // A status message of at most 2 bytes starting with 0, such as 00 00, moves state 0 to 1
        // and is otherwise ignored.
        if (communicationState == 0 && data[0] == 0 && ct_ln <= 2) {
            communicationState = 1;
            return;
        } else if (communicationState == 0 || communicationState == 1) {
            communicationState = 2;

            // challenge message
            if (ct_ln > 12 && data[0] == 0 && HaefeleUtils.byteAsInt(data[1]) == 1 && HaefeleUtils.byteAsInt(data[2]) == 1) {
                // Byte 9 is tested for bit 2 first: 0x03 selects version 2, 0x01 version 1, and
                // 0x00 calls authFailed.
                int response = HaefeleUtils.byteAsInt(data[9]);
                // Bit value 2 in byte 9 selects auth version 2, else bit value 1 auth version 1.
                if ((response & 2) != 0) {
                    bleDevice.setAuthVersion(2);
                } else if ((response & 1) != 0) {
                    bleDevice.setAuthVersion(1);
                } else {
                    authFailed();
                    Log.v(TAG, "Auth failed for authVersion");
                }

                handler.removeCallbacks(rWait_Device_Challenge);
                sentAuthToLock(data);
                isNotiEnabled = true;
                return;
            }
        }
        if (communicationState == 2) {
            communicationState = 3;
            //response 2
            if (ct_ln >= 8 && data[0] == 0 && HaefeleUtils.byteAsInt(data[1]) == 1 && HaefeleUtils.byteAsInt(data[2]) == 2) {
                handler.removeCallbacks(rWait_Device_Response);
                deviceResponse(data);

                return;
            }
        }

        if (communicationState == 3) {
            communicationState = 4;
            // result of the key data sent to the lock
            if (ct_ln >= 2 && data[0] == 0 && HaefeleUtils.byteAsInt(data[1]) == 2) {
                if (ct_ln == 8) {
                    // data[7] is a signed byte, so 0x05 gives 5 while 0xFF gives -1.
                    int result = data[7];
                    if (result == 0) {
                        Log.d(TAG, "LOCK IS OPEN!!!");
                        handler.removeCallbacks(rWait_Key_Message_Data);
                        lvl = 9;
                        broadcastUpdate("com.alrivo.smartLockModule.hfblelib.ACTION_OPEN_THE_DOOR");
                        disconnectFromBleDevice();
                    } else {
                        // Failure codes are sent as 4000 plus the status, e.g. 5 becomes 4005 and
                        // -1 becomes 3999, in EXTRA_DATA.
                        result += 4000;
                        broadcastUpdate("com.alrivo.smartLockModule.hfblelib.ACTION_OPEN_THE_DOOR_FAILED", result);
                        handler.removeCallbacks(rWait_Key_Message_Data);
                        disconnectFromBleDevice();
                    }
                } else {
                    broadcastUpdate("com.alrivo.smartLockModule.hfblelib.ERROR_MSG_KEY_INVALID");
                    handler.removeCallbacks(rWait_Key_Message_Data);
                    disconnectFromBleDevice();
                }
            }
        }
    }

    /**
     * Only disconnects; close, clearing and ACTION_FINISH_OPEN then come from the disconnect
     * callback. Without a GATT it broadcasts ACTION_FINISH_OPEN itself so listeners still see an
     * end.
     */
    private void closeGatt() {
        if (bluetoothGatt == null) {
            broadcastUpdate("com.alrivo.smartLockModule.hfblelib.ACTION_FINISH_OPEN");
            return;
        }
        try {
            bluetoothGatt.disconnect();
        } catch (UnknownError e) {
        }
    }

    /**
     * Closes without disconnecting, clears the GATT and device, and broadcasts ACTION_FINISH_OPEN
     * here.
     */
    private void closeGattErr() {
        if (bluetoothGatt == null) {
            broadcastUpdate("com.alrivo.smartLockModule.hfblelib.ACTION_FINISH_OPEN");
            return;
        }
        try {
            bluetoothGatt.close();
            bluetoothGatt = null;
            bleDevice = null;
            broadcastUpdate("com.alrivo.smartLockModule.hfblelib.ACTION_FINISH_OPEN");
        } catch (UnknownError e) {
        }
    }

    /**
     * Broadcasts ACTION_CONNECT_TO with the device number as EXTRA_DATA, then connects with
     * autoConnect false.
     */
    private void connectToBleDevice(final HaefeleBleDevice device) {
        broadcastUpdate("com.alrivo.smartLockModule.hfblelib.ACTION_CONNECT_TO", device.getDeviceNumber());

        if (bluetoothGatt == null) {
            Log.v(TAG, "Connect to GATT server...");
            // connectGatt runs on the main looper, so bluetoothGatt stays null until this Runnable
            // has run.
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    bluetoothGatt = device.getDevice().connectGatt(context, false, gattCallback);
                }
            });

        } else {
            Log.v(TAG, "bluetoothGatt not available..");
        }
    }

    /**
     * Parses the UUID list from the raw advertising record and reports whether it lists
     * serviceUuid.
     */
    private boolean containsServiceUUID(UUID serviceUuid, byte[] scanRecord) {
        List<UUID> uuidsArr = HaefeleBluetoothUtils.parseUuids(scanRecord);

        Log.v(TAG, "found uuids: "+uuidsArr);
        return uuidsArr.contains(serviceUuid);
    }

    /**
     * Checks the device's second response, stores its CRC as crcAuth3 and starts sending the key
     * data.
     */
    private void deviceResponse(byte[] data) {
        lvl = 7;
        Log.d(TAG, "response 2: <" + HexUtils.bytesToHex(data) + ">");
        int ct_ln = data.length;

        // Seeded with crcAuth2 from sendAppResponse and given ct_ln - 2, e.g. 6 for an 8-byte
        // message, then compared with the value extractCRC takes from the message.
        int crc = HaefeleUtils.calculateCRC16(bleDevice.getCrcAuth2(), data, ct_ln - 2);
        //check CRC
        int crcNew = HaefeleUtils.extractCRC(data);

        if (crc == crcNew) {
            //remember CRC3
            Log.d(TAG, "CRC3: <" + crcNew + ">");
            bleDevice.setCrcAuth3(crc);

            // Bytes 5 and 6 of the response become positions 2 and 3 of the session key before
            // buildSendKey runs.
            byte[] sessionKey = bleDevice.getSessionKey();
            sessionKey[2] = data[5];
            sessionKey[3] = data[6];

            //send key data to device
            sendKeyToLock();
        } else {
            broadcastUpdate("com.alrivo.smartLockModule.hfblelib.ERROR_DEVICE_RESPONSE");
            disconnectFromBleDevice();
        }
    }

    /**
     * Tears down the session in two steps: it disables notifications now and disconnects 200 ms
     * later through closeGatt.
     */
    private void disconnectFromBleDevice() {
        if (bluetoothGatt == null) {
            return;
        }
        try {
            // The 10 s connect deadline is cancelled because teardown is already under way.
            handler.removeCallbacks(rTimeout_bleConnect);

            rWait_Disconnect = new Runnable() {
                public void run() {
                    Log.v(TAG, "t13");
                    closeGatt();
                }
            };

            handler.postDelayed(rWait_Disconnect, 200);

            // Uses the characteristic found in onServicesDiscovered, so this path expects
            // discovery to have succeeded.
            final BluetoothGattDescriptor descriptor = bleWriteCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

            bluetoothGatt.writeDescriptor(descriptor);

        } catch (UnknownError e) {
        }
    }

    /**
     * Turns on notifications for bleWriteCharacteristic and starts the 400 ms deadline for the
     * lock's challenge.
     */
    private void enableNotification() {
        try {
            isNotiEnabled = false;
            rWait_Device_Challenge = new Runnable() {
                public void run() {
                    Log.v(TAG, "t3");
                    if (!isNotiEnabled) {
                        broadcastUpdate("com.alrivo.smartLockModule.hfblelib.ERROR_ENABLE_NOTIFY");
                        closeGatt();
                    }
                }
            };
            // If no challenge has set isNotiEnabled within 400 ms, the session ends with
            // ERROR_ENABLE_NOTIFY.
            handler.postDelayed(rWait_Device_Challenge, 400);

            bluetoothGatt.setCharacteristicNotification(bleWriteCharacteristic, true);
            final BluetoothGattDescriptor descriptor = bleWriteCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean statusWrite = bluetoothGatt.writeDescriptor(descriptor);
            // lvl becomes 4 whatever writeDescriptor returned.
            lvl = 4;
            Log.v(TAG, "Wrote Notification to bluetoothGatt == " + statusWrite);
        } catch (UnknownError e) {
            e.printStackTrace();
            broadcastUpdate("com.alrivo.smartLockModule.hfblelib.ERROR_CONNECT");
        } catch (Exception e) {
            e.printStackTrace();
            broadcastUpdate("com.alrivo.smartLockModule.hfblelib.ERROR_CONNECT");
        }
    }

    /**
     * Decides whether a scanned device is the target lock and, if so, stops scanning and connects.
     */
    private void handleCallback(final BluetoothDevice device, final int rssi) {
        boolean correct = false;
        // The RSSI must be strictly greater: with a minimum of -80, -75 passes and -80 fails.
        int rssi_min = bluetoothUtils.getRSSI_Batt();
        Log.d(TAG, "rssi found = " + rssi + "; rssi required = " + rssi_min);

        if (device == null) return;
        try {
            // The name must be non-empty, valid Base64 and at least 4 characters before it is
            // decoded.
            if (device.getName() != null && !device.getName().isEmpty() && isBase64(device.getName()) && rssi > rssi_min && device.getName().length() >= 4) {
                byte[] deviceName = Base64.decode(device.getName().getBytes(), android.util.Base64.DEFAULT);
                // Integer.parseInt throws NumberFormatException for a non-numeric lockName or area
                // entry, and only UnknownError is caught here.
                int intKeyId = Integer.parseInt(lockName);
                if (intKeyId == HaefeleUtils.unwrapDeviceNumber(deviceName)) {
                    correct = true;
                }
                if (!correct) {
                    //try special areas
                    String[] areas = specialArea.split(",");

                    int area = HaefeleUtils.unwrapSpecialArea(deviceName);
                    if (areas.length > 0) {
                        for (String cur : areas) {
                            if (Integer.parseInt(cur) == area) {
                                correct = true;
                            }
                        }
                    }
                }
                // On a match the scan stops first, so no further result can start a second
                // connection.
                if (correct == true) {
                    stopLeScan();
                    bleDevice = new HaefeleBleDevice(device);
                    connectToBleDevice(bleDevice);
                    rTimeout_bleConnect = new Runnable() {
                        public void run() {
                            Log.v(TAG, "t13");
                            broadcastUpdate("com.alrivo.smartLockModule.hfblelib.ERROR_CONNECT");
                            closeGatt();
                        }
                    };

                    // This 10 s deadline is removed only by teardown or the disconnect callback,
                    // so it bounds the whole session, not just the connection.
                    handler.postDelayed(rTimeout_bleConnect, 10000);
                }
            }
        } catch (UnknownError e) {
        }
    }

    /**
     * checks if String is a valid Base64
     */
    private boolean isBase64(String str) {
        // Groups of 4 from the Base64 alphabet, with a last group ending in = or ==: "abcd" and
        // "ab==" match, "abc" does not.
        Pattern base64Regex = Pattern.compile("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$");
        // With ^ and $ anchors, find() has to match the whole name.
        return base64Regex.matcher(str).find();
    }

    // starts or stops the scan for devices advertising the lock service
    private void scanLeDevice(final int timeout, boolean enable) {
        // A second start while scanning returns at once, so only one scan and one timeout run.
        if (enable) {
            if (isScanning) return;

            rDiscover_Devices = new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "t1");
                    broadcastUpdate("com.alrivo.smartLockModule.hfblelib.ACTION_SCAN_TIMEOUT");
                    handler.removeCallbacks(rTimeout_bleConnect);
                    stopLeScan();
                }
            };
            // After timeout ms, 15000 from openDoor, the scan stops and ACTION_SCAN_TIMEOUT is
            // broadcast.
            handler.postDelayed(rDiscover_Devices, timeout);
            isScanning = true;

            final UUID serviceUuid = UUID.fromString("713D0000-503E-4C75-BA94-3148F18D941E");
            final BluetoothAdapter bluetoothAdapter = cServiceManager.getBluetoothAdapter();
            final ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build();
            List<ScanFilter> scanFilterList = new ArrayList<>();
            scanFilterList.add(scanFilter);
            final ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
            // A new callback is made for each scan; the stop branch passes this latest one to
            // stopScan.
            cScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(final int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    handleCallback(result.getDevice(), result.getRssi());
                }
            };
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilterList, settings, cScanCallback);
        } else {
            // The stop branch ignores timeout, which is why stopLeScan passes -1.
            isScanning = false;
            handler.removeCallbacks(rDiscover_Devices);
            cServiceManager.getBluetoothAdapter().getBluetoothLeScanner().stopScan(cScanCallback);
        }
    }

    /**
     * Writes the app's answer to the challenge and keeps its CRC as crcAuth2, the seed
     * deviceResponse uses to check the next message.
     */
    private void sendAppResponse() {
        lvl = 6;
        //create response
        responseData = bleDevice.createAnswer();
        int crc = HaefeleUtils.createLoHiCRC(responseData, responseData.length);
        bleDevice.setCrcAuth2(crc);
        //write back
        bleReadCharacteristic.setValue(responseData);
        // The write's completion is matched against responseData in onCharacteristicWrite.
        bluetoothGatt.writeCharacteristic(bleReadCharacteristic);
    }

    /**
     * Writes one key data block; onCharacteristicWrite posts the next one once this write is
     * confirmed.
     */
    private void sendBlock(int part) {
        lvl = 8;
        try {
            Log.v(TAG, "send block" + (part));
            bleReadCharacteristic.setValue(bleDevice.getKeydataBlk(part));
            bluetoothGatt.writeCharacteristic(bleReadCharacteristic);
        } catch (UnknownError e) {
            Log.v(TAG, "send error");
            e.printStackTrace();
        }
    }


    /**
     * Builds the key message from keyData and posts block 0 after 100 ms; the following blocks are
     * paced by onCharacteristicWrite.
     */
    private void sendKeyToLock() {
        //build message packages
        bleDevice.buildSendKey(keyData);
        rSend_Keydata = new Runnable() {
            public void run() {
                Log.v(TAG, "t6");
                messagePart = 0;
                sendBlock(messagePart);
            }
        };

        handler.postDelayed(rSend_Keydata, 100);
    }

    /**
     * Checks the challenge CRC and schedules the answer. The CRC chain is: the device number is
     * crcAuth0, the challenge gives crcAuth1, the answer crcAuth2, the response crcAuth3.
     */
    private void sentAuthToLock(byte[] data) {
        Log.d(TAG, "challenge 1: <" + HexUtils.bytesToHex(data) + ">");
        //just send the read challenge response
        //write back
        handler.removeCallbacks(rWait_Device_Challenge);
        lvl = 5;
        isNotiEnabled = true;
        // Cleared so an earlier answer array cannot match in onCharacteristicWrite before the new
        // one is written.
        responseData = null;

        int ct_ln = data.length;

        bleDevice.setCrcAuth0(bleDevice.getDeviceNumber());
        //calculate CRC
        int crc = HaefeleUtils.calculateCRC16(bleDevice.getCrcAuth0(), data, ct_ln - 2);
        //check CRC
        int crcNew = HaefeleUtils.extractCRC(data);

        if (crc == crcNew) {
            //remember CRC2
            Log.d(TAG, "CRC2: <" + crcNew + ">");
            bleDevice.setCrcAuth1(crc);

            rApp_Response = new Runnable() {
                public void run() {
                    Log.v(TAG, "t4");
                    sendAppResponse();
                }
            };

            // The answer is sent 100 ms after the challenge is accepted.
            handler.postDelayed(rApp_Response, 100);
        } else {
            broadcastUpdate("com.alrivo.smartLockModule.hfblelib.ERROR_DEVICE_RESPONSE");
            disconnectFromBleDevice();
        }
    }

    /**
     * Stops the scan and cancels its 15 s timeout.
     */
    private void stopLeScan() {
        scanLeDevice(-1, false);
    }

    /**
     * Gives the lock 600 ms after the answer write; the timeout skips the disconnect once
     * deviceResponse has set lvl to 7.
     */
    private void waitForDeviceResponse() {
        rWait_Device_Response = new Runnable() {
            public void run() {
                Log.v(TAG, "t5");
                broadcastUpdate("com.alrivo.smartLockModule.hfblelib.ERROR_DEVICE_RESPONSE");
                if (lvl < 7) {
                    disconnectFromBleDevice();
                }
            }
        };

        handler.postDelayed(rWait_Device_Response, 600);
    }

    /**
     * Entry point: broadcasts ACTION_START_OPEN, resets the protocol state and scans for up to 15
     * s.
     */
    public void openDoor() {
        Log.d(TAG, "communication_start -> openDoor()");
        broadcastUpdate("com.alrivo.smartLockModule.hfblelib.ACTION_START_OPEN");
        communicationState = 0;
        lvl = 0;
        scanLeDevice(15000, true);
    }

    /**
     * Same as broadcastUpdate(action) but adds an int EXTRA_DATA, used for the device number and
     * for 4000-based failure codes.
     */
    private void broadcastUpdate(final String action, int errorCode) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.alrivo.smartLockModule.hfblelib.EXTRA_DATA", errorCode);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
