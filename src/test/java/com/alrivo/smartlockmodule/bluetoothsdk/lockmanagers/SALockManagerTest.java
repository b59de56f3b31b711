/*
 * Runs openLock for vendor 3 against a lock configured with an accepted key, a refusal code and
 * whether it is in range. For the last call the lock data is replaced with a lock that is out of
 * range.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.lockmanagers;

import static org.junit.Assert.assertEquals;

import com.alrivo.hbapp.start.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SALockManagerTest {

    private static String open(String key) {
        return "{\"lockVendorID\":3,\"key\":\"" + key + "\",\"options\":{}}";
    }

    @Test
    public void opensWithTheAcceptedKeyAndReportsEachFailure() throws Exception {
        Phone.Options options = new Phone.Options();
        options.state = new JSONObject("{\"vendor3Lock\":{\"inRange\":true,\"acceptedKey\":\"K-301\",\"refusalCode\":23}}");
        Phone phone = new Phone(options);

        assertEquals("resolved {\"status\":1701000}", phone.call("openLock", open("K-301")));
        // A key other than the accepted one is rejected with the lock's configured refusal code,
        // 23.
        assertEquals("rejected 23", phone.call("openLock", open("K-999")));
        // An empty key is rejected with 1 instead of the lock's refusal code.
        assertEquals("rejected 1", phone.call("openLock", open("")));

        phone.placeStandIns(new JSONObject("{\"vendor3Lock\":{\"inRange\":false}}"));
        // With the lock out of range the call is rejected with 12, even for the accepted key.
        assertEquals("rejected 12", phone.call("openLock", open("K-301")));
    }
}
