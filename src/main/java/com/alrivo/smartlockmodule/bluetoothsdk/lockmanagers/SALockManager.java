package com.alrivo.smartlockmodule.bluetoothsdk.lockmanagers;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.alrivo.smartlockmodule.bluetoothsdk.EventHandler;
import com.alrivo.stubs.vendor3.Vendor3StandIn;

/**
 * Singleton that hands a key to vendor 3's SDK and turns its outcome into EventHandler events:
 * no lock found reports 12, a key the SDK can't use reports 1, a refusal reports the lock's code.
 */
public class SALockManager {

    private static final String TAG = SALockManager.class.getSimpleName().concat(":BLE-SDK");
    public AppCompatActivity activity;

    private static SALockManager instance;

    public static SALockManager init(AppCompatActivity activity) {
        if (instance == null) {
            instance = new SALockManager();
        }

        instance.activity = activity == null ? instance.activity : activity;
        return instance;
    }

    public void openLock(String keyString) {
        try {
            Vendor3StandIn.openLock(keyString, new Vendor3StandIn.Listener() {

                @Override
                public void onLockFound() {
                    Log.i(TAG, "lockIsOpening");
                    EventHandler.lockIsOpening();
                }

                @Override
                public void onLockNotFound() {
                    Log.i(TAG, "no lock found");
                    EventHandler.lockDidError(12);
                }

                @Override
                public void onLockOpened() {
                    Log.i(TAG, "lockIsOpen");
                    EventHandler.lockIsOpen();
                }

                @Override
                public void onFailure(int code) {
                    Log.i(TAG, "LockDidError: " + code);
                    EventHandler.lockDidError(code);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // the SDK can't read the key
            EventHandler.lockDidError(1);
        }
    }
}
