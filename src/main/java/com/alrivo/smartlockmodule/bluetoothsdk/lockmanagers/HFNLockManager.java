package com.alrivo.smartlockmodule.bluetoothsdk.lockmanagers;

import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvobex.smartphone_key.LockManager;
import com.ixvobex.smartphone_key.OpenResult;
import com.ixvobex.smartphone_key.listeners.LockListener;
import com.ixvobex.smartphone_key.net.model.IxvobexKey;
import com.alrivo.smartlockmodule.bluetoothsdk.EventHandler;
import com.alrivo.smartlockmodule.bluetoothsdk.utils.encoding.AES;

import java.util.Date;

public class HFNLockManager {

    private static final String TAG = HFNLockManager.class.getSimpleName().concat(":BLE-SDK");
    public AppCompatActivity activity;

    private static HFNLockManager instance;

    public LockManager lockManager;


    private HFNLockManager(AppCompatActivity activity) {
        this.lockManager = new LockManager(activity);
    }

    static String getTag() {
        return TAG;
    }

    public static HFNLockManager init(AppCompatActivity activity) {
        if (instance == null) {
            instance = new HFNLockManager(activity);
        }

        instance.activity = activity == null ? instance.activity : activity;
        return instance;
    }

    public void openLock(String keyString, String lockName, String specialAreas) {
        String lockId = lockName.split("/")[0];
        Log.i(getTag(), "Haefelle open lock: " + lockId + " and special areas: " + specialAreas);

        try {
            AES algo = new AES();
            algo.setKey("YOUR_AES_KEY_16B".getBytes("UTF-8"));
            byte[] decryptedKeyBytes = algo.decrypt(Base64.decode(keyString, Base64.DEFAULT));

            // strip control characters left over from decryption
            String goodKey = new String(decryptedKeyBytes).replaceAll("[\u0000-\u001f]", "");
            IxvobexKey ixvobexKey = new IxvobexKey(1, lockId, goodKey, specialAreas, 0, new Date());

            instance.lockManager.openLock(ixvobexKey, new LockListener() {

                @Override
                public void onDeviceFound() {
                    Log.i(getTag(), "lockIsOpening");
                    EventHandler.lockIsOpening();
                }

                @Override
                public void onLockOpened(OpenResult openResult) {
                    Log.i(getTag(), "lockIsOpen");
                    EventHandler.lockIsOpen();
                }

                @Override
                public void onFailure(OpenResult openResult) {
                    Log.i(getTag(), "LockDidError:4000, " + openResult.getResult().getValue());
                    EventHandler.lockDidError(4000 + openResult.getResult().getValue());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // could be UTF-8 exception
            EventHandler.lockDidError(1);
        }
    }
}
