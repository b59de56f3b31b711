package com.alrivo.smartlockmodule.bluetoothsdk.lockmanagers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alrivo.smartlockmodule.bluetoothsdk.EventHandler;
import com.alrivo.smartlockmodule.bluetoothsdk.ServicesManager;
import com.alrivo.smartlockmodule.bluetoothsdk.lockvendors.mstblelib.MSTBleInterface;
import com.alrivo.smartlockmodule.bluetoothsdk.lockvendors.mstblelib.MSTBleUtils;
import com.alrivo.smartlockmodule.bluetoothsdk.lockvendors.mstblelib.MSTsmartkey;

import java.nio.charset.StandardCharsets;

/**
 * Singleton that opens MST locks with a smart key and relays the MST library's local broadcasts
 * to EventHandler states and error codes.
 */
public class MSLockManager {

    private static final String TAG = MSLockManager.class.getSimpleName().concat(":BLE-SDK");
    private static final String ACTION = "com.messerschmitt.mstblelib.";
    private MSTBleInterface lockUnit;

    public AppCompatActivity activity;

    private static MSLockManager instance;

    /**
     * The receiver is registered once, when the single instance is built.
     */
    private MSLockManager(AppCompatActivity activity) {
        LocalBroadcastManager.getInstance(activity).registerReceiver(createNewBroadcastReceiver(), makeIntentFilter());
    }

    /**
     * Connection, service and door-state failures report 4, a scan timeout 12, a failed
     * challenge/response or authentication 1, and a key the lock refuses 2.
     */
    private static BroadcastReceiver createNewBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction().substring(ACTION.length());
                final Object extra = intent.getExtras() == null ? null : intent.getExtras().get(ACTION + "EXTRA_DATA");
                Log.i("Broadcast", action + (extra == null ? "" : ": " + extra));
                switch (action) {
                    case "ACTION_START_OPEN":
                        EventHandler.lockIsSearching();
                        break;
                    case "ACTION_CONNECT_TO":
                        EventHandler.lockIsOpening();
                        break;
                    case "ACTION_OPEN_THE_DOOR":
                        EventHandler.lockIsOpen();
                        break;
                    case "ACTION_OPEN_THE_DOOR_FAILED":
                        EventHandler.lockDidError(2);
                        break;
                    case "ACTION_SCAN_TIMEOUT":
                        EventHandler.lockDidError(12);
                        break;
                    case "ACTION_FINISH_OPEN":
                        // Back to the active state 7000 ms after the finish, as for the other vendors.
                        new Handler().postDelayed(EventHandler::lockIsActive, 7000);
                        break;
                    case "ERROR_DEVICE_RESPONSE":
                    case "ERROR_AUTH_FAILED":
                        EventHandler.lockDidError(1);
                        break;
                    case "ERROR_CONNECT":
                    case "ERROR_DISCOVER_SERVICES":
                    case "ERROR_ENABLE_NOTIFY":
                    case "ERROR_KEY_RESULT":
                    case "ERROR_DOOR_STATE":
                        EventHandler.lockDidError(4);
                        break;
                    default:
                        // ACTION_DATE_TIME, ACTION_BATT_STATUS and ACTION_SPECIAL_NAME are only logged.
                        break;
                }
            }
        };
    }

    public static MSLockManager init(AppCompatActivity activity) {
        if (instance == null) {
            instance = new MSLockManager(activity);
        }

        instance.activity = activity == null ? instance.activity : activity;
        return instance;
    }

    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        for (String action : new String[]{"ACTION_START_OPEN", "ACTION_CONNECT_TO", "ACTION_OPEN_THE_DOOR",
                "ACTION_OPEN_THE_DOOR_FAILED", "ACTION_SCAN_TIMEOUT", "ACTION_FINISH_OPEN", "ACTION_DATE_TIME",
                "ACTION_BATT_STATUS", "ACTION_SPECIAL_NAME", "ERROR_DEVICE_RESPONSE", "ERROR_AUTH_FAILED",
                "ERROR_CONNECT", "ERROR_DISCOVER_SERVICES", "ERROR_ENABLE_NOTIFY", "ERROR_KEY_RESULT", "ERROR_DOOR_STATE"}) {
            intentFilter.addAction(ACTION + action);
        }
        return intentFilter;
    }

    /**
     * The reservation id is the token the smart key hashes into its key data. A key that is not
     * valid is refused with 2 before any scan (a key whose JSON is broken was already reported
     * with 2 by MSTsmartkey).
     */
    public void openLock(String key, String reservationID, ServicesManager servicesManager) {
        try {
            MSTsmartkey smartkey = new MSTsmartkey(key, reservationID.getBytes(StandardCharsets.UTF_8));
            if (!smartkey.valid()) {
                Log.i(TAG, "smart key not valid");
                EventHandler.lockDidError(2);
                return;
            }
            Log.i(TAG, "start opening lock");
            lockUnit = new MSTBleInterface(servicesManager, new MSTBleUtils(-90, -95), instance.activity, smartkey);
            lockUnit.mstOpenDoor();
        } catch (Exception e) {
            e.printStackTrace();
            EventHandler.lockDidError(1);
        }
    }
}
