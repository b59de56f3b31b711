/* Stand-in for vendor 3's lock SDK and its lock in range, which can't be had (README, "Stand-ins"). */
package com.alrivo.stubs.vendor3;

import org.json.JSONObject;

/**
 * STAND-IN for vendor 3's lock SDK (which can't be had) and for the vendor-3 lock in range.
 * It works from the state the start places: {"inRange": bool, "acceptedKey": text, "refusalCode": int}.
 */
public final class Vendor3StandIn {

    /** What the SDK reports for one opening. */
    public interface Listener {
        void onLockFound();

        void onLockNotFound();

        void onLockOpened();

        void onFailure(int code);
    }

    private static JSONObject lock = new JSONObject();

    private Vendor3StandIn() {}

    /** Puts the lock the phone sees; null: no lock in range. */
    public static void place(JSONObject state) {
        lock = state == null ? new JSONObject() : state;
    }

    /** An empty key can't be read and throws IllegalArgumentException. */
    public static void openLock(String key, Listener listener) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("key can't be read");
        }
        if (!lock.optBoolean("inRange")) {
            listener.onLockNotFound();
            return;
        }
        listener.onLockFound();
        if (key.equals(lock.optString("acceptedKey", null))) {
            listener.onLockOpened();
        } else {
            listener.onFailure(lock.optInt("refusalCode"));
        }
    }
}
