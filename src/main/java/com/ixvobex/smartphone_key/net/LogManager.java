/*
 * A single process-wide instance, created when the class loads and reachable only through
 * getInstance, writes each open-door event as one info line tagged with the class's simple name.
 * Callers pass the raw result and battery numbers, not enum values.
 */
package com.ixvobex.smartphone_key.net;

import android.util.Log;

import java.util.Date;

/**
 * Records open-door events. No server is named anywhere, so events go to the Android log.
 */
public final class LogManager {
    private static final String TAG = LogManager.class.getSimpleName();
    private static final LogManager INSTANCE = new LogManager();

    private LogManager() {
    }

    public static LogManager getInstance() {
        return INSTANCE;
    }

    public void sendOpenDoorsEvent(int reservationId, Date keyCreationDate, boolean success,
        String roomNumber, int result, int batteryStatus, int batteryLevel) {
        // String concatenation prints a null date or room number as "null" rather than throwing.
        Log.i(TAG, "open doors event: reservation=" + reservationId + " keyCreated=" + keyCreationDate
            + " success=" + success + " room=" + roomNumber + " result=" + result
            + " batteryStatus=" + batteryStatus + " batteryLevel=" + batteryLevel);
    }
}
