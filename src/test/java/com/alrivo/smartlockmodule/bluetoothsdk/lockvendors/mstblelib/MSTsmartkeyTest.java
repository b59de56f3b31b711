/*
 * Encodes one smart key three ways: plain JSON, Base64 of that JSON, and Base64 of a masked form
 * with a public value and a CRC in front. It checks that MSTsmartkey decodes each form to the same
 * system code, rooms and key data. The expected key data is the 40 bytes of d3 followed by the MD5
 * of the reservation bytes passed to the constructor, 56 bytes in all.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.lockvendors.mstblelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MSTsmartkeyTest {

    @Test
    public void theSameKeyDecodesFromJsonBase64AndDhForms() throws Exception {
        byte[] dt = new byte[40];
        // The key data starts 44, 1, which is system code 300 with the low byte first, matching
        // sc.
        dt[0] = 44;
        dt[1] = 1;
        String json = "{\"sc\":300,\"rm\":[{\"p\":101,\"l\":\"101\"}],\"sa\":[1],\"d3\":\"" + Base64.encodeToString(dt, Base64.NO_WRAP) + "\"}";
        byte[] plain = json.getBytes(StandardCharsets.UTF_8);
        // DH form: public value A, CRC of the plain text (low byte first), then the text masked with
        // A^0 = 1 and a chain seeded with A (the committed mandant values are zero).
        byte[] a = {1, 2, 3, 4}, one = {0, 0, 0, 1}, chain = a.clone();
        // The header takes six bytes: four for the public value and two for the CRC.
        byte[] blob = new byte[plain.length + 6];
        System.arraycopy(a, 0, blob, 0, 4);
        // The CRC covers the whole plain text and starts from 0.
        int crc = MSTUtils.MSTbleCalcCRC16(plain.length, plain, plain.length, 0);
        blob[4] = (byte) crc;
        blob[5] = (byte) (crc >> 8);
        for (int i = 0; i < plain.length; i++) {
            // Each byte is masked with one[i mod 4] and the chain byte, and then the chain absorbs
            // the plain byte. For i = 0, '{' (0x7B) is masked with 0 and 1 to give 0x7A, and
            // chain[0] becomes 1 ^ 0x7B = 0x7A.
            blob[6 + i] = (byte) (plain[i] ^ one[i & 3] ^ chain[i & 3]);
            chain[i & 3] ^= plain[i];
        }
        byte[] token = MessageDigest.getInstance("MD5").digest("R1".getBytes(StandardCharsets.UTF_8));
        byte[] expected = Arrays.copyOf(dt, 56);
        // Bytes 40 to 55 hold the MD5 of R1.
        System.arraycopy(token, 0, expected, 40, 16);

        // Base64.DEFAULT breaks long output into lines, so the decoder must accept line breaks in
        // both Base64 forms.
        for (String form : new String[]{json, Base64.encodeToString(plain, Base64.DEFAULT), Base64.encodeToString(blob, Base64.DEFAULT)}) {
            MSTsmartkey key = new MSTsmartkey(form, "R1".getBytes(StandardCharsets.UTF_8));
            assertTrue(form, key.valid());
            assertEquals(300, key.getSystemcode());
            assertEquals(Collections.singletonList(101), key.Rooms());
            assertArrayEquals(expected, key.getKeydata());
        }
    }
}
