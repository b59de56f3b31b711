package com.alrivo.smartlockmodule.bluetoothsdk.lockmanagers;

import static com.alrivo.smartlockmodule.bluetoothsdk.lockmanagers.ASLockManagerGetKeyTest.KEYS;
import static com.alrivo.smartlockmodule.bluetoothsdk.lockmanagers.ASLockManagerGetKeyTest.getKey;
import static org.junit.Assert.assertEquals;

import com.alrivo.hbapp.start.Phone;
import com.assaabloy.mobilekeys.api.MobileKeysApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** getKey's rules: labels without an organisation or areas and reversed ranges hold nothing; SDK_BUSY is retried five times. */
@RunWith(RobolectricTestRunner.class)
public class ASLockManagerKeyRulesTest {

    @Test
    public void skipsLabelsWithoutOrganisationOrAreasAndReversedRangesAndRetriesWhileBusy() throws Exception {
        Phone.Options options = new Phone.Options();
        options.state = new JSONObject("{'mobileKeys':" + KEYS + ",'busy':6}}");
        Phone phone = new Phone(options);

        // six busy listings: five retries, then 13
        assertEquals("rejected 13", phone.call("getKey", getKey(4, 7, "{'lockExtID':'11','reservationID':'x'}")));
        MobileKeysApi.place(new JSONObject(KEYS + ",'busy':5}"));
        assertEquals("resolved {\"status\":\"Room 11\"}", phone.call("getKey", getKey(4, 7, "{'lockExtID':'11','reservationID':'x'}")));

        // lock 11 lies only in '11' (no organisation) and '12-10#8' (reversed)
        assertEquals("rejected 13", phone.call("getKey", getKey(4, 8, "{'lockExtID':'11','reservationID':'x'}")));
        assertEquals("resolved {\"status\":\"Room 11\"}", phone.call("getKey", getKey(4, 8, "{'lockExtID':'11','reservationID':'B'}")));

        // a label with no areas names no lock, and the next key is still looked at
        MobileKeysApi.place(new JSONObject("{'endpoint':'CODE','invitations':{'CODE':[{'label':'#7','cardNumber':'E'},{'label':'11#7','cardNumber':'F'}]}}"));
        assertEquals("resolved {\"status\":\"Room 11\"}", phone.call("getKey", getKey(4, 7, "{'lockExtID':'11','reservationID':'x'}")));
    }
}
