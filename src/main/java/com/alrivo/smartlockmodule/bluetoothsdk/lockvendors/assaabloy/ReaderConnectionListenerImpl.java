/*
 * Receives reader connection callbacks from the mobile keys SDK and reports how the opening ended
 * to EventHandler. On close or failure it first stops scanning and cancels a pending timeout
 * callback on the supplied handler, then reports success as lockIsOpen and any other status as
 * error 3000 plus the status ordinal. An opened connection is only logged.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.lockvendors.assaabloy;

import android.os.Handler;
import android.util.Log;

import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.alrivo.smartlockmodule.bluetoothsdk.EventHandler;

public class ReaderConnectionListenerImpl implements ReaderConnectionListener {
    private static final String TAG = ReaderConnectionListenerImpl.class.getSimpleName().concat(":BLE-SDK");
    private ReaderConnectionController controller;
    private final Handler handler;
    /**
     * Posted on the handler outside this class; removing it once a result arrives keeps the
     * timeout from firing after success or failure.
     */
    private final Runnable timeoutCallback;


    public ReaderConnectionListenerImpl(ReaderConnectionController controller, Handler handler, Runnable timeoutCallback) {

        Log.d(TAG, "OpenLock: readercontext");
        this.controller = controller;
        this.handler = handler;
        this.timeoutCallback = timeoutCallback;
    }

    /**
     * The null checks let the listener work when no controller or no timeout handler was given,
     * and it runs before the event is reported.
     */
    private void cleanUp() {
        if (controller != null) {
            Log.d(TAG, "Stop scanning");
            controller.stopScanning();
        }

        if (handler != null && timeoutCallback != null) {
            Log.d(TAG, "Removing timeout handler on connection listener");
            handler.removeCallbacks(timeoutCallback);
        }
    }

    @Override
    public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
        Log.d(TAG, openingType.toString());
    }

    @Override
    public void onReaderConnectionClosed(Reader reader, OpeningResult openingResult) {
        Log.d(TAG, openingResult.getOpeningStatus().toString());
        cleanUp();

        // The code depends on the enum's declaration order: a status with ordinal 2 reports 3002.
        if (openingResult.getOpeningStatus().equals(OpeningStatus.SUCCESS))
            EventHandler.lockIsOpen();
        else
            EventHandler.lockDidError(3000 + openingResult.getOpeningStatus().ordinal());
    }

    @Override
    public void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus connectionStatus) {
        Log.d(TAG, connectionStatus.toString());
        cleanUp();
        // A failed connection uses the same 3000 plus ordinal mapping as an unsuccessful close.
        EventHandler.lockDidError(3000 + connectionStatus.ordinal());
    }
}
