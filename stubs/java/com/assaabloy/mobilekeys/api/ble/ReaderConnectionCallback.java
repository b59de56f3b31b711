/* Stand-in for the mobile-keys SDK's reader-event receiver (see MobileKeysApi). */
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import com.assaabloy.mobilekeys.api.MobileKeysApi;

public class ReaderConnectionCallback {
    private ReaderConnectionListener listener;

    /**
     * The context is ignored here; the SDK registers a broadcast receiver.
     */
    public ReaderConnectionCallback(Context context) {
    }

    public void registerReceiver(ReaderConnectionListener listener) {
        this.listener = listener;
        MobileKeysApi.listeners.add(listener);
    }

    public void unregisterReceiver() {
        MobileKeysApi.listeners.remove(listener);
    }
}
