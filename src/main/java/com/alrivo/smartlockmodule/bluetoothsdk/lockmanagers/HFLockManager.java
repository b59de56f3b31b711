/*
 * Turns status broadcasts from the lock layer into EventHandler state and error calls, and starts
 * door openings by decrypting a key and handing it to HaefeleLockAPIImpl. The class is a singleton
 * built by init: the first call registers one receiver with LocalBroadcastManager, and later calls
 * only swap the stored activity. openLock reads instance.activity, so init must run before it.
 * After openDoor starts, progress comes back only as broadcasts, and onReceive maps each one to an
 * event or to a numbered error.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.lockmanagers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alrivo.smartlockmodule.bluetoothsdk.EventHandler;
import com.alrivo.smartlockmodule.bluetoothsdk.ServicesManager;
import com.alrivo.smartlockmodule.bluetoothsdk.lockvendors.haefele.HaefeleBluetoothUtils;
import com.alrivo.smartlockmodule.bluetoothsdk.lockvendors.haefele.HaefeleLockAPIImpl;
import com.alrivo.smartlockmodule.bluetoothsdk.utils.encoding.AES;

public class HFLockManager {

    private static final String TAG = "Haefelle".concat(HFLockManager.class.getSimpleName()).concat(":BLE-SDK");
    /**
     * Both lock fields are replaced on every openLock call, so they hold only the most recent
     * attempt's objects.
     */
    private HaefeleLockAPIImpl lockUnit;
    private HaefeleBluetoothUtils bleUtils;

    /**
     * Set by init and passed to HaefeleLockAPIImpl; a null argument to init keeps the earlier
     * activity.
     */
    public Activity activity;

    private static HFLockManager instance;


    private static boolean didRegisterBroadcastReceiver = false;
    /**
     * Static, but written only in the constructor, which init runs once, so one receiver and one
     * filter exist per process.
     */
    private static BroadcastReceiver statusChangeReceiver;
    private static IntentFilter statusIntentFilter;
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Registration happens here and nowhere else, so broadcasts are handled from the first init
     * call onward.
     */
    private HFLockManager(Activity activity) {
        statusChangeReceiver = createNewBroadcastReceiver();
        statusIntentFilter = makeGattUpdateIntentFilter();
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        localBroadcastManager.registerReceiver(statusChangeReceiver, statusIntentFilter);
    }

    /**
     * Only the actions added in makeGattUpdateIntentFilter reach this receiver, and each of them
     * has a case below.
     */
    private static BroadcastReceiver createNewBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                switch (action) {
                    case "com.alrivo.smartLockModule.hfblelib.ACTION_START_OPEN":
                        Log.i("Broadcast", "START");
                        EventHandler.lockIsSearching();
                        break;
                    case "com.alrivo.smartLockModule.hfblelib.ACTION_CONNECT_TO":
                        Log.i("Broadcast", "Try To Connect to Room ");
                        EventHandler.lockIsOpening();
                        break;
                    case "com.alrivo.smartLockModule.hfblelib.ACTION_FINISH_OPEN":
                        Log.i("Broadcast", "FINISH");
                        // The Handler binds to the looper of the thread running onReceive.
                        // LocalBroadcastManager delivers there on the main thread.
                        // The return to the active state comes 7000 ms after the finish broadcast.
                        // Each further finish broadcast in that window queues another callback.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                EventHandler.lockIsActive();
                            }
                        }, 7000);

                        break;

                    case "com.alrivo.smartLockModule.hfblelib.ACTION_OPEN_THE_DOOR":
                        Log.i("Broadcast", "Open The Door");
                        EventHandler.lockIsOpen();
                        break;
                    case "com.alrivo.smartLockModule.hfblelib.ACTION_OPEN_THE_DOOR_FAILED":
                        // With no extra the code stays 2. With the extra it is that int, for
                        // example 5 gives lockDidError(5); an extra that is not an int reads as 0.
                        int errorCode = 2;
                        if (intent.hasExtra("com.alrivo.smartLockModule.hfblelib.EXTRA_DATA")) {
                            errorCode = intent.getIntExtra("com.alrivo.smartLockModule.hfblelib.EXTRA_DATA", 0);
                        }
                        Log.i("Broadcast", "Open The Door failed: " + errorCode);
                        EventHandler.lockDidError(errorCode);
                        break;
                    // This action and ERROR_DEVICE_RESPONSE are only logged, so listeners get no
                    // event for them.
                    case "com.alrivo.smartLockModule.hfblelib.ACTION_SPECIAL_NAME":
                        Log.i("Broadcast", "Action special name");
                        break;
                    case "com.alrivo.smartLockModule.hfblelib.ACTION_SCAN_TIMEOUT":
                        Log.i("Broadcast", "~ Stopping Scan (timeout)");
                        // A scan timeout is the only broadcast that maps to error 12.
                        EventHandler.lockDidError(12);
                        break;
                    // Service discovery, door state, notification, key result and connect failures
                    // all report the same code 4, so listeners cannot tell them apart by code.
                    case "com.alrivo.smartLockModule.hfblelib.ERROR_DISCOVER_SERVICES":
                        Log.i("Broadcast", "could not find necassary services at connected device");
                        EventHandler.lockDidError(4);
                        break;
                    case "com.alrivo.smartLockModule.hfblelib.ERROR_DOOR_STATE":
                        Log.i("Broadcast", "device gives no door state");
                        EventHandler.lockDidError(4);
                        break;
                    case "com.alrivo.smartLockModule.hfblelib.ERROR_ENABLE_NOTIFY":
                        Log.i("Broadcast", "could not enable device notification");
                        EventHandler.lockDidError(4);
                        break;
                    case "com.alrivo.smartLockModule.hfblelib.ERROR_DEVICE_RESPONSE":
                        Log.i("Broadcast", "Device Challenge failed");
                        break;
                    case "com.alrivo.smartLockModule.hfblelib.ERROR_KEY_RESULT":
                        Log.i("Broadcast", "device gives no key result");
                        EventHandler.lockDidError(4);
                        break;
                    case "com.alrivo.smartLockModule.hfblelib.ERROR_AUTH_FAILED":
                        Log.i("Broadcast", "authentification failed");
                        // Code 1 is also what openLock reports for its own exceptions.
                        EventHandler.lockDidError(1);
                        break;
                    case "com.alrivo.smartLockModule.hfblelib.ERROR_MSG_KEY_INVALID":
                        Log.i("Broadcast", "device gives no key result");
                        // Code 2 matches the default used for a door failure sent without an
                        // extra.
                        EventHandler.lockDidError(2);
                        break;
                    case "com.alrivo.smartLockModule.hfblelib.ERROR_CONNECT":
                        Log.i("Broadcast", "could not connect to device during 10s");
                        EventHandler.lockDidError(4);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Returns the one shared instance and creates it on the first call, using that call's activity
     * for the broadcast registration.
     */
    public static HFLockManager init(Activity activity) {
        if (instance == null) {
            instance = new HFLockManager(activity);
        }

        instance.activity = activity == null ? instance.activity : activity;
        return instance;
    }

    /**
     * Adding a new case to the receiver also needs its action here, or the broadcast never reaches
     * onReceive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.alrivo.smartLockModule.hfblelib.ACTION_START_OPEN");
        intentFilter.addAction("com.alrivo.smartLockModule.hfblelib.ACTION_SCAN_TIMEOUT");
        intentFilter.addAction("com.alrivo.smartLockModule.hfblelib.ACTION_CONNECT_TO");
        intentFilter.addAction("com.alrivo.smartLockModule.hfblelib.ACTION_SPECIAL_NAME");
        intentFilter.addAction("com.alrivo.smartLockModule.hfblelib.ACTION_OPEN_THE_DOOR");
        intentFilter.addAction("com.alrivo.smartLockModule.hfblelib.ACTION_OPEN_THE_DOOR_FAILED");
        intentFilter.addAction("com.alrivo.smartLockModule.hfblelib.ACTION_FINISH_OPEN");
        intentFilter.addAction("com.alrivo.smartLockModule.hfblelib.ERROR_DEVICE_RESPONSE");
        intentFilter.addAction("com.alrivo.smartLockModule.hfblelib.ERROR_DISCOVER_SERVICES");
        intentFilter.addAction("com.alrivo.smartLockModule.hfblelib.ERROR_CONNECT");
        intentFilter.addAction("com.alrivo.smartLockModule.hfblelib.ERROR_DOOR_STATE");
        intentFilter.addAction("com.alrivo.smartLockModule.hfblelib.ERROR_KEY_RESULT");
        intentFilter.addAction("com.alrivo.smartLockModule.hfblelib.ERROR_ENABLE_NOTIFY");
        intentFilter.addAction("com.alrivo.smartLockModule.hfblelib.ERROR_AUTH_FAILED");
        intentFilter.addAction("com.alrivo.smartLockModule.hfblelib.ERROR_MSG_KEY_INVALID");
        return intentFilter;
    }

    /**
     * Key chain: Base64 text, then AES decryption, which yields bytes that are Base64 again, then
     * the raw key bytes handed to the lock API. Any exception along the way is reported as error 1.
     */
    public void openLock(String keyString, String lockId, String specialAreas, ServicesManager servicesManager) {
        try {
            AES algo = new AES();
            algo.setKey("YOUR_AES_KEY_16B".getBytes("UTF-8"));
            // Malformed Base64 or a failed decryption throws here, and the catch block turns it
            // into error 1.
            byte[] decryptedKeyBytes = algo.decrypt(Base64.decode(keyString, Base64.DEFAULT));
            byte[] decodedKeyBytes = Base64.decode(decryptedKeyBytes, Base64.DEFAULT);

            // A fresh utils object is built for every opening rather than reused from the field.
            HaefeleBluetoothUtils hfBleUtils = new HaefeleBluetoothUtils(-95, -70);
            bleUtils = hfBleUtils;

            // instance.activity is the same object as this.activity because only one instance
            // exists; it is whatever the latest non-null init call supplied.
            HaefeleLockAPIImpl hfLockUnit = new HaefeleLockAPIImpl(servicesManager, hfBleUtils, instance.activity, decodedKeyBytes, lockId, specialAreas);

            Log.i(TAG, "start opening lock");
            lockUnit = hfLockUnit;
            // openDoor only starts the process, and the outcome arrives later through the
            // registered receiver.
            lockUnit.openDoor();

        } catch (Exception e) {
            // The trace is only printed; the caller learns of the failure only through error 1.
            e.printStackTrace();
            // could be UTF-8 exception
            EventHandler.lockDidError(1);
        }
    }
}
