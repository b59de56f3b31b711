/*
 * Checks that isSetup fails before setup, that setup accepts only an invitation code present in
 * the mobile keys data, and that isSetup reports success afterwards. Finally it checks that
 * ASLockManager.init called with null keeps the activity it already holds.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.lockmanagers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alrivo.hbapp.start.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3, J4: ASSA setup with an invitation code, and isSetup before and after it. */
@RunWith(RobolectricTestRunner.class)
public class ASLockManagerSetupTest {

    @Test
    public void setsUpWithAKnownInvitationCodeOnly() throws Exception {
        Phone.Options options = new Phone.Options();
        options.state = new JSONObject("{'mobileKeys':{'invitations':{'CODE':[{'label':'1#7','cardNumber':'R1'}]}}}");
        Phone phone = new Phone(options);

        // Nothing has been set up yet, so isSetup rejects with 2002.
        assertEquals("rejected 2002", phone.call("isSetup", "{'lockVendorID':4,'options':{}}"));
        // The code OTHER has no invitations, so setup rejects with 2001.
        assertEquals("rejected 2001", phone.call("setup", "{'lockVendorID':4,'options':{'invitation_code':'OTHER'}}"));
        assertEquals("resolved {\"status\":1701000}", phone.call("setup", "{'lockVendorID':4,'options':{'invitation_code':'CODE'}}"));
        // isSetup for vendor 13 sees the setup done under vendor 4, so both vendors share one
        // setup state.
        assertEquals("resolved {\"statusCode\":1701001}", phone.call("isSetup", "{'lockVendorID':13,'options':{}}"));
        // init without an activity keeps the stored one
        assertSame(phone.activity, ASLockManager.init(null).activity);
    }
}
