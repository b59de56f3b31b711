/*
 * Feeds getKey a list of invitations under one endpoint code and checks which pairs of lockExtID
 * and reservationID find a key. The KEYS data and the getKey argument builder are also used by the
 * key rules test in this package.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.lockmanagers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alrivo.hbapp.start.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: getKey for ASSA finds a key by the organisation and the reservation or the lock's areas. */
@RunWith(RobolectricTestRunner.class)
public class ASLockManagerGetKeyTest {
    /**
     * Each label is read as areas, then "#" and the organisation: "3,10-12#7" covers lock 3 and
     * locks 10 through 12 for organisation 7. Its card number R9 can also match a reservation.
     */
    static final String KEYS = "{'endpoint':'CODE','invitations':{'CODE':["
            + "{'label':'3,10-12#7','cardNumber':'R9'},{'label':'11','cardNumber':'A'},{'label':'12-10#8','cardNumber':'B'}]}";

    /**
     * On success, lockName comes back as the status.
     */
    static String getKey(int vendor, int organisation, String options) {
        return "{'lockVendorID':" + vendor + ",'lockName':'Room 11','organisationExtID':'" + organisation + "','options':" + options + "}";
    }

    @Test
    public void findsTheKeyByAreaOrReservation() throws Exception {
        Phone.Options options = new Phone.Options();
        options.state = new JSONObject("{'mobileKeys':" + KEYS + "}}");
        Phone phone = new Phone(options);

        // Lock 11 lies in areas 10-12 of organisation 7, so the key is found without a matching
        // reservation.
        assertEquals("resolved {\"status\":\"Room 11\"}", phone.call("getKey", getKey(13, 7, "{'lockExtID':'11','reservationID':'x'}")));
        // Lock 13 is in no area of organisation 7, and reservation x matches no card, so the call
        // is rejected with 13.
        assertEquals("rejected 13", phone.call("getKey", getKey(13, 7, "{'lockExtID':'13','reservationID':'x'}")));
        // Vendor 4 takes the same path as vendor 13; reservation R9 matches the first key's card
        // even though lock 99 lies in no area.
        assertEquals("resolved {\"status\":\"Room 11\"}", phone.call("getKey", getKey(4, 7, "{'lockExtID':'99','reservationID':'R9'}")));
        // Without lockExtID the area number fails to parse, and the NumberFormatException message
        // becomes the rejection text.
        assertTrue(phone.call("getKey", getKey(13, 7, "{'reservationID':'x'}")).startsWith("rejected For input string"));
        // Vendor 2 falls to the vendor switch's default, 9.
        assertEquals("rejected 9", phone.call("getKey", getKey(2, 7, "{'lockExtID':'11','reservationID':'x'}")));
    }
}
