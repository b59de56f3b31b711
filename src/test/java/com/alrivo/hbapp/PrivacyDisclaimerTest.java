/*
 * Calls showGooglePrivacyDisclaimer twice, first leaving the dialog unanswered and then with OK
 * pressed, and checks the dialog's title and message and what the call settles to each time.
 */
package com.alrivo.hbapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.alrivo.hbapp.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J12: showGooglePrivacyDisclaimer shows a dialog; OK resolves the call. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyDisclaimerTest {

    @Test
    public void okOnTheDialogResolves() throws Exception {
        Phone phone = new Phone(new Phone.Options());
        phone.options.seconds = 1;
        phone.options.pressOk = false;
        // With OK not pressed the call stays unsettled, so showing the dialog alone settles
        // nothing.
        assertEquals("unsettled", phone.call("showGooglePrivacyDisclaimer", "{\"title\":\"T\",\"message\":\"M\"}"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("T", shadowOf(dialog).getTitle().toString());
        assertEquals("M", shadowOf(dialog).getMessage().toString());

        phone.options.pressOk = true;
        // Pressing OK resolves the call with a status object; its number is compared exactly as it
        // stands.
        assertEquals("resolved {\"status\":5066355}", phone.call("showGooglePrivacyDisclaimer", "{\"title\":\"T\",\"message\":\"M\"}"));
    }
}
