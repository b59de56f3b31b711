/*
 * Drives one BLE door-opening session against a lock reader: it scans for a matching reader,
 * connects over GATT, runs a challenge/response exchange, sends key data in blocks, then reads the
 * key result and door state. mstOpenDoor starts the chain. From there, control moves between the
 * Android scan and GATT callbacks and delayed Runnables on one Handler, with each step scheduling
 * the next and arming a timeout that the following step cancels. The fields lvl and rxMode record
 * how far the session got and which reply is expected, and the timeouts consult them to decide
 * whether to report an error. Outcomes are reported to the app as local broadcasts, with
 * ACTION_FINISH_OPEN when the connection is torn down.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.lockvendors.mstblelib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alrivo.smartlockmodule.bluetoothsdk.ServicesManager;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Helper class
 */
public class MSTBleInterface {

    private static final String TAG = MSTBleInterface.class.getSimpleName() + ":BLE-SDK";
    private BluetoothLeScanner mBleScanner;
    private Handler mHandler;

    /**
     * The GATT client for the current session. It is null before connectGatt runs and after a
     * close, which closeGatt and closeGattErr test to decide whether to just broadcast
     * ACTION_FINISH_OPEN.
     */
    private BluetoothGatt mGatt;


    /**
     * Characteristics from the private service. Replies arrive as indications on the read one, and
     * commands and key blocks go out on the write one. Both are reset to null at each service
     * discovery.
     */
    private BluetoothGattCharacteristic mstReadCharacteristic;
    private BluetoothGattCharacteristic mstWriteCharacteristic;
    /**
     * The reader chosen by the scan filter. It supplies the challenge check, the app response and
     * the encoded key blocks, so it must be set before any GATT step that calls into it.
     */
    private MSTBleDevice mstBleDevice;
    private final MSTBleUtils mBluetoothUtils;
    private final MSTsmartkey mSmartkey;
    private final Context mContext;

    private ServicesManager servicesManager;

    /**
     * Progress marker raised as the session advances: 0 on start, 1 connected, 3 services found, 4
     * notifications requested, 5 challenge accepted, 6 app response sent, 7 device response
     * accepted, 8 key blocks being sent, 9 key result decoded, 10 door state received. Timeout
     * Runnables compare against it, so a timeout that fires after its step has passed does
     * nothing.
     */
    private int lvl;
    /**
     * Reassembly state for multi-frame replies: rxBuf holds the payload being decoded, and rx
     * wraps it while later frames are appended.
     */
    private byte[] rxBuf;
    private ByteBuffer rx;

    // login state machine modes
    // mode 0 login initiated
    // mode 1 read reader description
    // mode 2 unlock initiated
    // mode -1 off
    private int rxMode;

    /**
     * Guards scanLeDevice against starting a second scan while one is running.
     */
    private boolean mScanning;
    /**
     * mNotiEnabled becomes true once a challenge frame arrives. mNoti marks that the one allowed
     * retry of enabling notifications has been used.
     */
    private boolean mNotiEnabled;
    private boolean mNoti;
    /**
     * Marks that the one allowed resend of the app response has been used.
     */
    private boolean mWaitResp;
    /**
     * Holds the last app response sent. onCharacteristicWrite compares the written value to it by
     * reference, so only the write started by sendAppResponse arms the device-response wait.
     */
    private byte[] mResponseData = new byte[17];

    /**
     * Scan filter: a result is considered only while no session is running (rxMode below zero) and
     * its name is exactly 8 characters long, after which an MSTBleDevice is built from it.
     */
    private ScanCallback mleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            final BluetoothDevice device = result.getDevice();
            if (device.getName() != null && device.getName().length() == 8 && rxMode < 0) {
                MSTBleDevice dev = new MSTBleDevice(device);
                int rssi_lim;
                // Readers with the power flag set and battery readers have separate RSSI
                // thresholds from MSTBleUtils. The signal must be strictly stronger than the
                // chosen one.
                if (dev.getmDevicePowerFlag())
                    rssi_lim = mBluetoothUtils.getRSSI_12V();
                else
                    rssi_lim = mBluetoothUtils.getRSSI_Batt();
                // System codes match when equal modulo 1024, e.g. 1026 and 2050 both give 2. Type
                // 0xF is never taken; types 1 and 8 are taken for any number, and type 0 only when
                // its device number is among the smartkey's rooms.
                if ((result.getRssi() > rssi_lim) &&
                        mod(dev.getmDeviceSystemCode(), 1024) == mod(mSmartkey.getSystemcode(), 1024) &&
                        dev.getmDeviceType() != 0xF &&
                        (
                                dev.getmDeviceType() == 1 || dev.getmDeviceType() == 8 ||
                                        (mSmartkey.Rooms().contains(dev.getmDeviceNumber()) && dev.getmDeviceType() == 0))) {
                    // The first match stops scanning and sets rxMode to 4 so further results are
                    // ignored, then starts the connection.
                    scanLeDevice(-1, false);
                    rxMode = 4;
                    mstBleDevice = dev;
                    connectToMstDevice(mstBleDevice);
                }
            }
        }
    };


    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                // On connect, a 3 s service-discovery timeout is armed and the 10 s connect
                // timeout from the scan is cancelled before discovery starts.
                mHandler.postDelayed(rTimeout_disc_service, 3000);
                mHandler.removeCallbacks(rTimeout);
                lvl = 1;
                scanLeDevice(-1, false);
                // Attempts to discover services after successful connection.
                gatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // rxMode 5 means the reader announced an extended door state. In that case the
                // disconnect only sets rxMode back to 2 and leaves the GATT client, timers and
                // device as they are. Otherwise the session timers are cancelled, the GATT client
                // is closed and ACTION_FINISH_OPEN ends the session.
                if (rxMode != 5) {
                    mHandler.removeCallbacks(rTimeout_OverallTimeout);
                    mHandler.removeCallbacks(rTimeout);
                    mHandler.removeCallbacks(rWait_Disconnect);
                    try {
                        if (mGatt != null) {
                            mGatt.close();
                            mGatt = null;
                        }
                        mstBleDevice = null;

                        broadcastUpdate("com.messerschmitt.mstblelib.ACTION_FINISH_OPEN");
                    } catch (UnknownError e) {
                    }
                } else {
                    rxMode = 2;
                }

            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Characteristics are cleared first, so a reader lacking the private service or either
            // characteristic leaves them null. The method then returns without scheduling the next
            // step, and the 10 s overall timeout armed at connect ends the session.
            mstReadCharacteristic = null;
            mstWriteCharacteristic = null;

            lvl = 3;
            mHandler.removeCallbacks(rTimeout_disc_service);
            if (gatt == null) return;
            BluetoothGattService mstPrivateService = gatt.getService(MSTUtils.MSTPrivateServiceUUID);
            if (mstPrivateService == null) return;
            mstReadCharacteristic = mstPrivateService.getCharacteristic(MSTUtils.MSTReadCharacteristicUUID);
            if (mstReadCharacteristic == null) return;
            mstWriteCharacteristic = mstPrivateService.getCharacteristic(MSTUtils.MSTWriteCharacteristicUUID);
            if (mstWriteCharacteristic == null) return;
            // Notifications are enabled 300 ms after discovery through rConnect_Discover_Services,
            // which also sets rxMode to 0 so auth frames are accepted.
            mHandler.postDelayed(rConnect_Discover_Services, 300);

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            // Each successful write is matched by array identity against what was last handed to
            // setValue, which tells which step just completed. The app response arms a 600 ms wait
            // for the device response, and each key block schedules the next block 50 ms later.
            // After block 2, block 3 is sent only if it holds more than 16 bytes; otherwise, and
            // after block 3, a 1500 ms wait for the key result starts.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    if (characteristic.getValue() == mResponseData)
                        waitForDeviceResponse();

                    if (characteristic.getValue() == mstBleDevice.getKeydataBlk(0))
                        mHandler.postDelayed(rSend_Keydata2, 50);

                    if (characteristic.getValue() == mstBleDevice.getKeydataBlk(1))
                        mHandler.postDelayed(rSend_Keydata3, 50);

                    if (characteristic.getValue() == mstBleDevice.getKeydataBlk(2))
                        if (mstBleDevice.getKeydataBlk(3).length > 16)
                            mHandler.postDelayed(rSend_Keydata4, 50);
                        else
                            mHandler.postDelayed(rWait_Key_Message_Data, 1500);

                    if (characteristic.getValue() == mstBleDevice.getKeydataBlk(3))
                        mHandler.postDelayed(rWait_Key_Message_Data, 1500);
                } catch (UnknownError e) {
                }
            }
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            checkCharacteristicChange(characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Before the challenge is accepted (lvl below 5), a completed descriptor write clears
            // mResponseData. Later descriptor writes, such as the disable written on disconnect,
            // leave it as is.
            if (lvl < 5) mResponseData = null;
        }
    };

    /**
     * Builds the session's delayed actions, one per index. Each is kept in a named field so
     * mHandler.removeCallbacks can cancel that exact instance. Indices 1 to 8 and 14 advance the
     * protocol; 9, 10 and 17 are result and door-state waits that act only while lvl is below a
     * threshold; the rest end the scan or handle connection timeouts and fallbacks.
     */
    private Runnable runnables(final int index){
        return new Runnable() {
            @Override
            public void run() {
                switch (index) {
                    // When the scan ends, ACTION_SCAN_TIMEOUT is sent and the connect timeout is
                    // cancelled, since no connection is pending.
                    case 0: {
                        broadcastUpdate("com.messerschmitt.mstblelib.ACTION_SCAN_TIMEOUT");
                        mHandler.removeCallbacks(rTimeout);
                        stopLeScan();
                    }
                    break;

                    // Extended door-state wait: it only reports an error and leaves the link up.
                    case 17: {
                        if (lvl < 10)
                            broadcastUpdate("com.messerschmitt.mstblelib.ERROR_DOOR_STATE");
                    }
                    break;

                    case 16: {
                        closeGattErr();
                    }
                    break;

                    case 15: {
                        getRoomNameFailed();
                    }
                    break;

                    // Switches to reader-description mode so the next unrecognised frame is
                    // treated as the room name.
                    case 14: {
                        rxMode = 1;
                        getReaderDescription();
                    }
                    break;

                    case 13: {
                        broadcastUpdate("com.messerschmitt.mstblelib.ERROR_DISCOVER_SERVICES");
                        closeGattErr();
                    }
                    break;

                    case 12: {
                        broadcastUpdate("com.messerschmitt.mstblelib.ERROR_CONNECT");
                        closeGatt();
                    }
                    break;

                    case 11: {
                        closeGatt();
                    }
                    break;

                    // If no door state arrived (lvl below 10), the link is closed and
                    // ERROR_DOOR_STATE is sent.
                    case 10: {
                        if (lvl < 10) {
                            disconnectFromMstDevice();
                            broadcastUpdate("com.messerschmitt.mstblelib.ERROR_DOOR_STATE");
                        }
                    }
                    break;

                    // If no key result was decoded (lvl below 9), ERROR_KEY_RESULT is sent and the
                    // session is closed.
                    case 9: {
                        if (lvl < 9) {
                            broadcastUpdate("com.messerschmitt.mstblelib.ERROR_KEY_RESULT");
                            disconnectFromMstDevice();
                        }
                    }
                    break;

                    // Steps 5 to 8 write key blocks 0 to 3. Block 0 also moves rxMode to 2 so key
                    // result and door-state frames are accepted, and each later block is started
                    // from onCharacteristicWrite.
                    case 8: {
                        sendBlock(3);
                    }
                    break;

                    case 7: {
                        sendBlock(2);
                    }
                    break;

                    case 6: {
                        sendBlock(1);
                    }
                    break;

                    case 5: {
                        rxMode = 2;
                        sendBlock(0);
                    }
                    break;

                    // Device-response wait: the first time it fires, the app response is written
                    // again and mWaitResp records the retry. A second expiry before lvl reaches 7
                    // disconnects with ERROR_DEVICE_RESPONSE.
                    case 4: {
                        if (lvl < 7) {
                            if (!mWaitResp) {
                                mWaitResp = true;
                                mHandler.removeCallbacks(rWait_Device_Response);
                                sendAppResponse(mstBleDevice.getAppResponseChallenge());
                            } else {
                                disconnectFromMstDevice();
                                broadcastUpdate("com.messerschmitt.mstblelib.ERROR_DEVICE_RESPONSE");
                            }
                        }
                    }
                    break;

                    case 3: {
                        sendAppResponse(mstBleDevice.getAppResponseChallenge());
                    }
                    break;

                    // Challenge wait: if no challenge arrived (lvl below 5 and mNotiEnabled
                    // false), notifications are requested once more. On the second expiry,
                    // ERROR_ENABLE_NOTIFY is sent and the link is dropped.
                    case 2: {
                        if (lvl < 5 && !mNotiEnabled) {
                            if (mNoti) {
                                broadcastUpdate("com.messerschmitt.mstblelib.ERROR_ENABLE_NOTIFY");
                                closeGatt();
                            } else {
                                mNoti = true;
                                enableNotification();
                            }
                        }
                    }
                    break;

                    case 1: {
                        rxMode = 0;
                        enableNotification();
                    }
                    break;

                }
            }
        };

    }
    /**
     * The order of these fields fixes the index each name maps to, e.g. rTimeout is 12 and
     * rWait_Door_State is 10.
     */
    private final Runnable  rDiscover_Devices = runnables(0),
    rConnect_Discover_Services = runnables(1),
    rWait_Device_Challenge= runnables(2) ,
    rApp_Response= runnables(3),
    rWait_Device_Response= runnables(4),
    rSend_Keydata= runnables(5),
    rSend_Keydata2= runnables(6),
    rSend_Keydata3= runnables(7),
    rSend_Keydata4= runnables(8),
    rWait_Key_Message_Data= runnables(9),
    rWait_Door_State= runnables(10),
    rWait_Disconnect= runnables(11),
    rTimeout= runnables(12),
    rTimeout_disc_service= runnables(13),
    rDelay_DeviceName= runnables(14),
    rTimeout_DeviceName= runnables(15),
    rTimeout_OverallTimeout= runnables(16),
    rWait_Door_StateEx= runnables(17);
    /**
     * constructor method
     */
    public MSTBleInterface(ServicesManager servicesManager, MSTBleUtils bluetoothUtils, Context context, MSTsmartkey mSmartkey) {
        mBluetoothUtils = bluetoothUtils;
        this.mSmartkey = mSmartkey;
        mContext = context;
        this.servicesManager =servicesManager;
        mBleScanner = servicesManager.getBluetoothAdapter().getBluetoothLeScanner();
        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread with a Looper, and all delayed steps then run there.
        mHandler = new Handler();

        mScanning = false;
        mNotiEnabled=false;
        mNoti=false;
        mWaitResp=false;

        mResponseData=null;
        // rxMode -1 marks the idle state that lets the scan callback accept a reader.
        rxMode = -1;

    }



    /**
     * Reports ERROR_AUTH_FAILED only while still in login mode (rxMode 0); in any mode it
     * disconnects.
     */
    private void authFailed(){
        mHandler.removeCallbacks(rWait_Key_Message_Data);
        if (rxMode == 0) broadcastUpdate("com.messerschmitt.mstblelib.ERROR_AUTH_FAILED");
        disconnectFromMstDevice();
    }

    /**
     * The three overloads send within the app's process via LocalBroadcastManager. The int and
     * String forms carry their value under the same EXTRA_DATA key.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final int intStatus) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.messerschmitt.mstblelib.EXTRA_DATA", intStatus);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final String strStatus) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.messerschmitt.mstblelib.EXTRA_DATA", strStatus);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * The first byte of a frame is a header, and 0xFF there disconnects at once. For longer frames
     * the code treats the high nibble as the index of the last frame and the low nibble as this
     * frame's index, and decodes only when both are equal. Header 0x00 is a complete single frame
     * whose remaining bytes become rxBuf. One-byte frames are used whole, with no header stripped.
     */
    private void checkCharacteristicChange(byte[] rx) {

        if (rx != null && rx.length != 0) {
            if (MSTUtils.ByteAsInt(rx[0]) == 0xFF) {
                deviceTimeout();
                return;
            }

            if (rx.length > 1) {
                // support for large than 20 byte frames
                if ((MSTUtils.ByteAsInt(rx[0]) & 0xF0) > 0) {
                    if ((MSTUtils.ByteAsInt(rx[0]) & 0x0F) == 0) {
                        // A first frame (low nibble 0) sizes the buffer as frames × this frame's
                        // length − 1 and fills it with 0xFF. For example, header 0x20 on a 20-byte
                        // frame gives 3 × 20 − 1 = 59 bytes; three 20-byte frames add 19 payload
                        // bytes each, 57 in all, so the last 2 bytes stay 0xFF.
                        this.rxBuf = new byte[((MSTUtils.ByteAsInt(rx[0]) >> 4) + 1) * rx.length - 1];
                        for (int i = 0; i < this.rxBuf.length; i++) {
                            this.rxBuf[i] = (byte) 0xFF;
                        }
                        this.rx = ByteBuffer.wrap(this.rxBuf);

                    }
                    // A continuation frame without a started buffer, or one that would overflow
                    // it, is dropped.
                    if (this.rx == null || this.rx.remaining() < rx.length - 1) return;
                    this.rx.put(Arrays.copyOfRange(rx, 1, rx.length));
                } else
                    this.rxBuf = Arrays.copyOfRange(rx, 1, rx.length);
                // received complete response
                if ((MSTUtils.ByteAsInt(rx[0]) >> 4) == (MSTUtils.ByteAsInt(rx[0]) & 0x0F)) ;
                else return;
            } else
                this.rxBuf = Arrays.copyOf(rx, rx.length);

            // The first payload byte selects the message: 0x01 for auth frames in login mode, 0x02
            // for key result or door state in unlock mode, 0x03 for error codes. Anything else is
            // the reader description while rxMode is 1.
            if (this.rxBuf.length > 0) {
                switch (this.rxBuf[0]) {
                    case (byte) 0xFF: {
                        break;
                    }

                    case 0x0: {
                        break;
                    }

                    case 0x1: {
                        if (rxMode == 0 && this.rxBuf.length > 1) {
                            // Masking with 0x7E leaves only bits 1-6 in the auth-mode match.
                            switch (this.rxBuf[1] & 0x7E) {
                                // Empty case blocks fall through, so mode 2 is handled with 3, and
                                // 0x10 to 0x12 with 0x13. Each needs at least 16 bytes and passes
                                // the first 16 on as the device challenge.
                                case 2: {
                                }
                                case 3: {
                                    if (this.rxBuf.length > 15) {
                                        mHandler.removeCallbacks(rWait_Device_Challenge);
                                        mNotiEnabled = true;
                                        deviceChallenge(Arrays.copyOf(this.rxBuf, 16));
                                    }
                                }
                                break;

                                // Device responses come in two sizes: mode 4 carries 11 bytes and
                                // mode 6 carries 16.
                                case 4: {
                                    if (this.rxBuf.length > 10) {
                                        mHandler.removeCallbacks(rWait_Device_Response);
                                        deviceResponse(Arrays.copyOf(this.rxBuf, 11));
                                    }
                                }
                                break;

                                case 6: {
                                    if (this.rxBuf.length > 15) {
                                        mHandler.removeCallbacks(rWait_Device_Response);
                                        deviceResponse(Arrays.copyOf(this.rxBuf, 16));
                                    }
                                }
                                break;

                                case 0x10: {
                                }
                                case 0x11: {
                                }
                                case 0x12: {
                                }
                                case 0x13: {
                                    if (this.rxBuf.length > 15) {
                                        mHandler.removeCallbacks(rWait_Device_Challenge);
                                        mNotiEnabled = true;
                                        deviceChallenge(Arrays.copyOf(this.rxBuf, 16));
                                    }
                                }
                                break;
                                // Any other auth mode ends the session as unsupported.
                                default: {
                                    notSupportedAuthMode();
                                    return;
                                }
                            }
                        }
                    }
                    break;

                    case 0x2: {
                        if (rxMode == 2) {
                            // In unlock mode the payload length decides the meaning: 16 bytes is
                            // the key result and 1 byte is the final door state. 2 bytes is an
                            // extended door state that switches rxMode to 5 and waits 4 s on
                            // rWait_Door_StateEx instead of rWait_Door_State.
                            if (rxBuf.length == 16) {
                                mHandler.removeCallbacks(rWait_Key_Message_Data);
                                decodeKeyResult(Arrays.copyOf(this.rxBuf, 16));
                            } else if (rxBuf.length == 1) {
                                mHandler.removeCallbacks(rWait_Door_State);
                                doorStateReceived();
                            } else if (rxBuf.length == 2) {
                                rxMode = 5;
                                mHandler.removeCallbacks(rWait_Door_State);
                                mHandler.postDelayed(rWait_Door_StateEx, 4000);
                            }
                        }
                    }
                    break;

                    case 0x3: {
                        // Error codes 1 to 8 fail authentication; other codes and a bare 0x03 are
                        // ignored.
                        if (rxBuf.length > 1) {
                            switch (rxBuf[1]) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                    break;
                                default:
                                    return;
                            }
                            authFailed();
                        }
                    }
                    break;

                    default: {
                        if (rxMode == 1) publishRoomName(this.rxBuf);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Asks the stack to disconnect and leaves cleanup to onConnectionStateChange. With no GATT
     * client there is nothing to wait for, so ACTION_FINISH_OPEN is sent at once.
     */
    private void closeGatt() {
        mHandler.removeCallbacks(rTimeout_OverallTimeout);
        if (mGatt == null) {
            broadcastUpdate("com.messerschmitt.mstblelib.ACTION_FINISH_OPEN");
            return;
        }
        try {
            mGatt.disconnect();
        } catch (UnknownError e) {
        }
    }

    /**
     * Unlike closeGatt, this closes the client straight away and sends ACTION_FINISH_OPEN itself,
     * without waiting for a disconnect callback.
     */
    private void closeGattErr() {
        mHandler.removeCallbacks(rTimeout_OverallTimeout);
        if (mGatt == null) {
            broadcastUpdate("com.messerschmitt.mstblelib.ACTION_FINISH_OPEN");
            return;
        }
        try {
            mGatt.close();
            mGatt = null;
            mstBleDevice = null;
            broadcastUpdate("com.messerschmitt.mstblelib.ACTION_FINISH_OPEN");
        } catch (UnknownError e) {
        }
    }

    /**
     * Connects only when no GATT client exists, and arms the 10 s overall session timeout first.
     * connectGatt is posted to the main looper and mGatt is assigned there, so it stays null until
     * that post runs.
     */
    private void connectToDevice(final BluetoothDevice device) {
        if (mGatt == null) {
            mHandler.postDelayed(rTimeout_OverallTimeout, 10000);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mGatt = device.connectGatt(mContext, false, gattCallback);
                }
            });
        }
    }

    /**
     * Devices whose LRC check fails are skipped without a broadcast; otherwise ACTION_CONNECT_TO
     * reports the device number. The scan callback sets the field to the same object before
     * calling, so parameter and field agree here.
     */
    private void connectToMstDevice(MSTBleDevice mstBleDevice) {
        if (mstBleDevice.getmIsLrcCorrect()) {
            broadcastUpdate("com.messerschmitt.mstblelib.ACTION_CONNECT_TO", this.mstBleDevice.getmDeviceNumber());
            connectToDevice(this.mstBleDevice.getDevice());
        }
    }

    /**
     * Byte 6 of the key result is the verdict, where 0 means open. Bit 3 of byte 15 gives the
     * battery state, reported only for readers without the power flag. The 5 s door-state wait
     * starts before anything is broadcast.
     */
    private void decodeKeyResult(byte[] res) {
        mHandler.removeCallbacks(rWait_Key_Message_Data);
        mHandler.postDelayed(rWait_Door_State, 5000);
        lvl = 9;
        int kres = res[6];

        if (kres == 0) {
            broadcastUpdate("com.messerschmitt.mstblelib.ACTION_OPEN_THE_DOOR");
        } else broadcastUpdate("com.messerschmitt.mstblelib.ACTION_OPEN_THE_DOOR_FAILED", "invalid Key Data");

        if (!mstBleDevice.getmDevicePowerFlag()) {
            if ((res[15] & 0x08) == 0x08) broadcastUpdate("com.messerschmitt.mstblelib.ACTION_BATT_STATUS", "OK");
            else broadcastUpdate("com.messerschmitt.mstblelib.ACTION_BATT_STATUS", "EMPTY");
        }
    }

    /**
     * An accepted challenge schedules the app response 100 ms later and reports the reader's date
     * and time from getDT. A rejected challenge ends the session.
     */
    private void deviceChallenge(byte[] challenge_response) {

        mHandler.removeCallbacks(rWait_Device_Challenge);
        lvl = 5;
        mNotiEnabled = true;
        mResponseData = null;
        if (mstBleDevice.checkDeviceChallenge(challenge_response)) {
            mHandler.postDelayed(rApp_Response, 100);
            broadcastUpdate("com.messerschmitt.mstblelib.ACTION_DATE_TIME", mstBleDevice.getDT());
        } else {
            broadcastUpdate("com.messerschmitt.mstblelib.ERROR_DEVICE_RESPONSE");
            disconnectFromMstDevice();
        }
    }

    /**
     * After a valid device response, the key data is encoded into blocks. Readers of type 1 or 8
     * first get the reader-description query, and the key blocks follow from publishRoomName or
     * its timeout. Other types get the blocks directly, 100 ms later.
     */
    private void deviceResponse(byte[] response) {
        mHandler.removeCallbacks(rWait_Device_Response);
        lvl = 7;
        if (mstBleDevice.checkDecodeDeviceResponse(response)) {
            if (mstBleDevice.getmDeviceType()==1 || mstBleDevice.getmDeviceType()==8) {
                if (mstBleDevice.encodeSendKeyData(mSmartkey.getKeydata())) {
                    mHandler.postDelayed(rDelay_DeviceName, 100);
                } else {
                    broadcastUpdate("com.messerschmitt.mstblelib.ERROR_DEVICE_RESPONSE");
                    disconnectFromMstDevice();
                }
            } else {
                if (mstBleDevice.encodeSendKeyData(mSmartkey.getKeydata())) {
                    mHandler.postDelayed(rSend_Keydata, 100);
                } else {
                    broadcastUpdate("com.messerschmitt.mstblelib.ERROR_DEVICE_RESPONSE");
                    disconnectFromMstDevice();
                }
            }
        } else {
            broadcastUpdate("com.messerschmitt.mstblelib.ERROR_DEVICE_RESPONSE");
            disconnectFromMstDevice();
        }
    }

    private void deviceTimeout() {
        disconnectFromMstDevice();
    }

    /**
     * Writes the disable value to the notify descriptor and arms rWait_Disconnect, which calls
     * closeGatt after 2 s. The overall timeout is cancelled because this path already ends the
     * session.
     */
    private void disconnectFromMstDevice() {
        try {
            mHandler.removeCallbacks(rTimeout_OverallTimeout);
            mHandler.postDelayed(rWait_Disconnect, 2000);
            BluetoothGattDescriptor descriptor = mstReadCharacteristic.getDescriptor(MSTUtils.MSTNotifyDescriptorUUID);
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);
        } catch (UnknownError e) {
        }
    }

    private void doorStateReceived() {
        mHandler.removeCallbacks(rWait_Door_State);
        lvl = 10;
        disconnectFromMstDevice();
    }

/**
 * Turns on local notification routing and writes ENABLE_INDICATION_VALUE to the notify descriptor.
 * mNotiEnabled is reset and the 400 ms challenge wait is armed before the write, so an arriving
 * challenge frame can cancel it.
 */
private void enableNotification() {
    try {
        mNotiEnabled = false;
        mHandler.postDelayed(rWait_Device_Challenge, 400);
        mGatt.setCharacteristicNotification(mstReadCharacteristic, true);
        BluetoothGattDescriptor descriptor = mstReadCharacteristic.getDescriptor(MSTUtils.MSTNotifyDescriptorUUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        mGatt.writeDescriptor(descriptor);
        lvl = 4;
    } catch (UnknownError e) {
    }
}

    /**
     * Sends the three-byte description request. If no reply arrives within 500 ms,
     * getRoomNameFailed continues with the key blocks anyway.
     */
    private void getReaderDescription() {

        mHandler.postDelayed(rTimeout_DeviceName, 500);
        mstWriteCharacteristic.setValue(new byte[]{0x00, 0x02, 0x01});
        mGatt.writeCharacteristic(mstWriteCharacteristic);

    }

    private void getRoomNameFailed() {
        mHandler.postDelayed(rSend_Keydata, 100);
    }


    /**
     * Java's % keeps the sign of the dividend, so a negative remainder is shifted into 0..b−1:
     * mod(-3, 1024) gives 1021 instead of -3.
     */
    private int mod(int a, int b) {
        int n = a % b;
        return (n < 0) ? n + b : n;
    }

    private void notSupportedAuthMode() {
        if (rxMode == 0) broadcastUpdate("com.messerschmitt.mstblelib.ERROR_AUTH_FAILED");
        disconnectFromMstDevice();
    }


    /**
     * Bytes 16 to 47 are read as the room name and bytes 0 to 15 as the description; the name is
     * preferred, then the description, then "Special". Payloads of 16 bytes or fewer are read as
     * description only. Key sending is scheduled first, so it goes ahead whatever the payload
     * holds.
     */
    private void publishRoomName(byte[] rx) {
        byte[] roomname = new byte[32];
        byte[] roomdesc = new byte[16];
        mHandler.removeCallbacks(rTimeout_DeviceName);
        mHandler.postDelayed(rSend_Keydata, 100);

        String message = "Special";
        if (rx.length > 16) {
            for (int i = 16; i < rx.length && i < 48; i++) roomname[i - 16] = rx[i];
            for (int i = 0; i < 16; i++) roomdesc[i] = rx[i];
            message = MSTUtils.byteArrToTxtString(roomname);
            if (message.length() < 1) message = MSTUtils.byteArrToTxtString(roomdesc);
        } else {
            for (int i = 0; i < rx.length; i++) roomdesc[i] = rx[i];
            message = MSTUtils.byteArrToTxtString(roomdesc);
        }
        if (message.length() < 1) message = "Special";
        broadcastUpdate("com.messerschmitt.mstblelib.ACTION_SPECIAL_NAME", message);
    }

    /**
     * Starting a scan arms two timers: rDiscover_Devices after asScanTime ms, and the 10 s connect
     * timeout. Stopping cancels only the first, and asScanTime is ignored then.
     */
    private void scanLeDevice(final int asScanTime, boolean enable) {
        if (enable) {
            if (mScanning) {
                return;
            } else {
                mHandler.postDelayed(rDiscover_Devices, asScanTime);
                mHandler.postDelayed(rTimeout, 10000);
                mScanning = true;
                servicesManager.getBluetoothAdapter().getBluetoothLeScanner().startScan(mleScanCallback);
            }
        } else {
            mScanning = false;
            mHandler.removeCallbacks(rDiscover_Devices);
            servicesManager.getBluetoothAdapter().getBluetoothLeScanner().stopScan(mleScanCallback);

        }
    }

    /**
     * The response is cloned into mResponseData so that onCharacteristicWrite can recognise this
     * write by array identity.
     */
    private void sendAppResponse(byte[] response) {
        lvl = 6;
        mResponseData = response.clone();
        mstWriteCharacteristic.setValue(mResponseData);
        mGatt.writeCharacteristic(mstWriteCharacteristic);
    }

    /**
     * Block contents come from the encoding done in deviceResponse, so this must follow a
     * successful encodeSendKeyData.
     */
    private void sendBlock(int blknumber) {
        lvl = 8;
        try {
            mstWriteCharacteristic.setValue(mstBleDevice.getKeydataBlk(blknumber));
            mGatt.writeCharacteristic(mstWriteCharacteristic);
        } catch (UnknownError e) {
            e.printStackTrace();

        }
    }

    // Stops the running LE scan.
    private void stopLeScan() {
        // Unlike scanLeDevice with enable false, this also cancels the 10 s connect timeout.
        mScanning = false;
        Log.d(TAG, "stopLeScan: " + mScanning);
        mHandler.removeCallbacks(rTimeout);
        servicesManager.getBluetoothAdapter().getBluetoothLeScanner().stopScan(mleScanCallback);
    }

    private void waitForDeviceResponse() {
        mHandler.postDelayed(rWait_Device_Response, 600);

    }
    /**
     * Entry point: broadcasts ACTION_START_OPEN, resets progress to 0 and scans for up to 5 s.
     */
    public void mstOpenDoor() {
        broadcastUpdate("com.messerschmitt.mstblelib.ACTION_START_OPEN");
        lvl = 0;
        Log.d(TAG, "mstOpenDoor: "+mContext);
        scanLeDevice(5000, true);
    }


}
