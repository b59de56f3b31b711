/*
 * Runs openLock for vendor 4 against mobile keys data that lists readers by service code and
 * status, replacing that data with MobileKeysApi.place between calls. A reader whose service code
 * equals the organisationExtID 7 and reports success resolves the call. Other cases reject: a
 * denied reader gives 3001, a missing matching reader gives 12 after at least 15 s, and a missing
 * endpoint gives 13.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.lockmanagers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.alrivo.hbapp.start.Phone;
import com.assaabloy.mobilekeys.api.MobileKeysApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5: openLock for ASSA opens the reader of the organisation's service code. */
@RunWith(RobolectricTestRunner.class)
public class ASLockManagerOpenLockTest {
    private static final String OPEN = "{'lockVendorID':4,'key':'k','options':{'organisationExtID':'7'}}";
    private static final String KEYS = "'invitations':{'CODE':[{'label':'1#7','cardNumber':'R1'}]}";

    @Test
    public void opensTheReaderInRange() throws Exception {
        Phone.Options options = new Phone.Options();
        options.state = new JSONObject("{'mobileKeys':{" + KEYS + ",'endpoint':'CODE','readers':[{'serviceCode':7,'status':'SUCCESS'}]}}");
        Phone phone = new Phone(options);

        assertEquals("resolved {\"status\":1701000}", phone.call("openLock", OPEN));
        // a second opening replaces the first one's reader receiver
        assertEquals("resolved {\"status\":1701000}", phone.call("openLock", OPEN));
        // After two openings only one listener is registered, so reader receivers do not
        // accumulate across calls.
        assertEquals(1, MobileKeysApi.listeners.size());

        MobileKeysApi.place(new JSONObject("{" + KEYS + ",'endpoint':'CODE','readers':[{'serviceCode':7,'status':'ACCESS_DENIED'}]}"));
        assertEquals("rejected 3001", phone.call("openLock", OPEN));

        // The only reader now has service code 8, which does not match organisation 7.
        MobileKeysApi.place(new JSONObject("{" + KEYS + ",'endpoint':'CODE','readers':[{'serviceCode':8,'status':'SUCCESS'}]}"));
        // The 15 s wait before giving up is measured with SystemClock, the clock the test itself
        // advances.
        long started = SystemClock.uptimeMillis();
        assertEquals("rejected 12", phone.call("openLock", OPEN));
        assertTrue(SystemClock.uptimeMillis() - started >= 15_000);

        // Without an endpoint the key is not found, even with a matching successful reader, so the
        // call is rejected with 13.
        MobileKeysApi.place(new JSONObject("{" + KEYS + ",'readers':[{'serviceCode':7,'status':'SUCCESS'}]}"));
        assertEquals("rejected 13", phone.call("openLock", OPEN));
    }
}
