/*
 * Stand-in for the mobile-keys SDK's reader scanning (see MobileKeysApi): while scanning, it looks
 * every second for a reader in range whose service code it was given and opens it, reporting to the
 * listeners ReaderConnectionCallback registered.
 */
package com.assaabloy.mobilekeys.api;

import android.app.Notification;

import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReaderConnectionController {
    private volatile int[] serviceCodes = new int[0];
    private volatile boolean scanning;
    private final Runnable scan = this::scan;

    public void setServiceCodes(int[] serviceCodes) {
        this.serviceCodes = serviceCodes.clone();
    }

    /**
     * The notification is ignored in this stub, which reads readers from MobileKeysApi.state
     * instead of scanning over Bluetooth as the SDK does.
     */
    public void startForegroundScanning(Notification notification) {
        scanning = true;
        MobileKeysApi.handler.post(scan);
    }

    public void stopScanning() {
        scanning = false;
        MobileKeysApi.handler.removeCallbacks(scan);
    }

    private void scan() {
        if (!scanning) return;
        JSONArray readers = MobileKeysApi.state.optJSONArray("readers");
        for (int i = 0; readers != null && i < readers.length(); i++) {
            JSONObject reader = readers.optJSONObject(i);
            for (int serviceCode : serviceCodes) {
                if (reader.optInt("serviceCode", -1) != serviceCode) continue;
                OpeningResult result = new OpeningResult(OpeningStatus.valueOf(reader.optString("status", "SUCCESS")));
                for (ReaderConnectionListener listener : MobileKeysApi.listeners) {
                    listener.onReaderConnectionOpened(new Reader(), OpeningType.PROXIMITY);
                    listener.onReaderConnectionClosed(new Reader(), result);
                }
                return;
            }
        }
        MobileKeysApi.handler.postDelayed(scan, 1000);
    }
}
