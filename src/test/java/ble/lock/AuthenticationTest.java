package ble.lock;

import static com.alrivo.hbapp.HaefeleNewOpenTest.key;
import static com.alrivo.hbapp.HaefeleNewOpenTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import com.alrivo.hbapp.start.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;

/** The embedded SDK's authentication branches (vendor 10), against faulty lock stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {

    @Test
    public void crcMismatchesKeyTimeoutAndAuthVersion3() throws Exception {
        Phone.Options options = new Phone.Options();
        options.state = new JSONObject("{\"hafeleLocks\":[{\"number\":30,\"fault\":\"challengeCrc\"},"
                + "{\"number\":31,\"fault\":\"responseCrc\"},{\"number\":32,\"fault\":\"noResult\"},"
                + "{\"number\":33,\"authVersion\":3},{\"number\":34,\"authVersion\":3,\"fault\":\"challengeCrc\"}]}");
        Phone phone = new Phone(options);
        String key = key(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});

        // authentication 1 and 2 with a wrong CRC: INVALID_AUTHENTICATED_1_CRC (12), _2_CRC (13)
        assertEquals("rejected 4012", phone.call("openLock", open("30", key, "")));
        assertEquals("rejected 4013", phone.call("openLock", open("31", key, "")));
        // the key sent, no result within 6 s: KEY_RESULT_ERROR (15)
        assertEquals("rejected 4015", phone.call("openLock", open("32", key, "")));
        // auth version 3: the app answers with its ephemeral public key; this lock can't go on, and
        // after 600 ms without an answer: DEVICE_RESPONSE_ERROR (10)
        assertEquals("rejected 4010", phone.call("openLock", open("33", key, "")));
        BluetoothGatt gatt = shadowOf(phone.adapter().getRemoteDevice("C4:1E:00:00:00:03")).getBluetoothGatts().get(0);
        byte[] challenge = gatt.getService(UUID.fromString("713D0000-503E-4C75-BA94-3148F18D941E"))
                .getCharacteristic(UUID.fromString("713D0002-503E-4C75-BA94-3148F18D941E")).getValue();
        byte[] frame = shadowOf(gatt).getLatestWrittenBytes();
        assertEquals(73, frame.length);
        assertArrayEquals(new byte[] {0, 1, 2, 0, 1, 0, 3}, Arrays.copyOf(frame, 7));
        byte[] zeroed = Arrays.copyOf(frame, 73);
        zeroed[71] = zeroed[72] = 0;
        assertEquals(LegacyAuthSession.crc16Tail(frame), LockDevice.crc16(LegacyAuthSession.crc16Tail(challenge), zeroed));
        // auth version 3 with a wrong CRC on authentication 1
        assertEquals("rejected 4012", phone.call("openLock", open("34", key, "")));
    }
}
