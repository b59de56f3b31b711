/*
 * Builds smart keys for vendor 1 and runs openLock against locks configured by system code and
 * room; some locks also carry a type, a name, auth data or an auth mode. key writes the system
 * code and key room into the key data, and open wraps a key in openLock arguments with reservation
 * R1. A receiver on the local broadcast manager records the library's start-open and special-name
 * broadcasts. The test opens the matching locks first and then checks each failure's rejection
 * code.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.lockmanagers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alrivo.hbapp.start.Phone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J8: openLock for MST locks (vendor 1) against MST lock stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MSLockManagerTest {
    private static final String OPEN = "resolved {\"status\":1701000}";

    /** A smart key for system code {@code sc} and {@code room}; its key data names {@code keyRoom}. */
    static String key(int sc, int room, int keyRoom) throws Exception {
        // Key data is 40 bytes; its first four hold the system code and then the key room, each
        // with the low byte first, so system code 300 becomes 44, 1.
        byte[] dt = new byte[40];
        dt[0] = (byte) sc;
        dt[1] = (byte) (sc >> 8);
        dt[2] = (byte) keyRoom;
        dt[3] = (byte) (keyRoom >> 8);
        // rm lists the rooms the key is for under p and l, sa is a one-element array, and d3 is
        // the key data in Base64 without line breaks.
        return new JSONObject().put("sc", sc).put("rm", new JSONArray().put(new JSONObject().put("p", room).put("l", "" + room)))
                .put("sa", new JSONArray("[1]")).put("d3", Base64.encodeToString(dt, Base64.NO_WRAP)).toString();
    }

    private static String open(String key) throws Exception {
        return new JSONObject().put("lockVendorID", 1).put("key", key)
                .put("options", new JSONObject().put("reservationID", "R1")).toString();
    }

    @Test
    public void opensOnlyALockTheKeyIsForAndReportsEachFailure() throws Exception {
        Phone.Options options = new Phone.Options();
        options.state = new JSONObject("{\"mstLocks\":[{\"systemCode\":300,\"room\":101},{\"systemCode\":300,\"room\":102},"
                + "{\"systemCode\":300,\"room\":103,\"auth\":\"AAAABQAAAAAAAAAAAAAAAA==\"},"
                + "{\"systemCode\":301,\"room\":7,\"type\":1,\"name\":\"Wellness area\"},"
                + "{\"systemCode\":300,\"room\":105,\"authMode\":16}]}");
        Phone phone = new Phone(options);
        List<String> seen = new ArrayList<>();
        // Both actions go to one receiver: a broadcast without the data extra is recorded as
        // "start", and one with it is recorded by its text.
        IntentFilter filter = new IntentFilter("com.messerschmitt.mstblelib.ACTION_START_OPEN");
        filter.addAction("com.messerschmitt.mstblelib.ACTION_SPECIAL_NAME");
        LocalBroadcastManager.getInstance(phone.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.hasExtra("com.messerschmitt.mstblelib.EXTRA_DATA")
                        ? intent.getStringExtra("com.messerschmitt.mstblelib.EXTRA_DATA") : "start");
            }
        }, filter);

        // A key for room 101 whose key data also names 101 opens lock 101.
        assertEquals(OPEN, phone.call("openLock", open(key(300, 101, 101))));
        // a lock offering auth mode 0x10
        assertEquals(OPEN, phone.call("openLock", open(key(300, 105, 105))));
        // A type 1 lock opens for any room of its system; its description and name come in two frames.
        assertEquals(OPEN, phone.call("openLock", open(key(301, 5, 7))));
        // The type 1 lock's name arrives as one of the recorded broadcasts.
        assertTrue(seen.toString(), seen.contains("Wellness area"));

        // No lock has room 104, so nothing answers and the call is rejected with 12.
        assertEquals("rejected 12", phone.call("openLock", open(key(300, 104, 104))));
        // A key for room 102 whose key data names 101 is rejected as a broken key, 2.
        assertEquals("rejected 2", phone.call("openLock", open(key(300, 102, 101))));
        // Truncated key JSON cannot be parsed, which also gives 2.
        assertEquals("rejected 2", phone.call("openLock", open("{\"sc\":300,\"rm\":")));
        // no key data is a broken key too
        assertEquals("rejected 2", phone.call("openLock", open(new JSONObject(key(300, 101, 101)).put("d3", null).toString())));
        // The list is cleared so that the check below sees only this call's broadcasts.
        seen.clear();
        // An empty sa array is also a broken key, and it is rejected before any start-open
        // broadcast is sent.
        assertEquals("rejected 2", phone.call("openLock", open(new JSONObject(key(300, 101, 101)).put("sa", new JSONArray()).toString())));
        assertFalse(seen.contains("start"));
        // The lock's secrets differ from the key's: it answers the app response with 03.
        assertEquals("rejected 1", phone.call("openLock", open(key(300, 103, 103))));
    }
}
