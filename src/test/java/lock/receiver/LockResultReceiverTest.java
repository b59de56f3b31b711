/*
 * Checks LockResultReceiver, OpenResult, IxvobexKey and the LockResult and BatteryStatus enums by
 * sending each through an Android Parcel and comparing what comes back. Result intents are built
 * with the receiver's static factories, parceled by receive(), and delivered to a listener that
 * logs each callback to a list. The test then asserts the whole log at once, so the order of the
 * callbacks matters as well as their content.
 */
package lock.receiver;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixvobex.smartphone_key.OpenResult;
import com.ixvobex.smartphone_key.ble.model.BatteryStatus;
import com.ixvobex.smartphone_key.listeners.LockListener;
import com.ixvobex.smartphone_key.net.model.IxvobexKey;
import com.ixvobex.smartphone_key.receiver.LockResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The SDK's result broadcast, its parcels and its enums: each comes back as it went out. */
@RunWith(RobolectricTestRunner.class)
public class LockResultReceiverTest {

    @Test
    public void resultIntentsReachTheListenerThroughAParcel() {
        List<String> heard = new ArrayList<>();
        // The special areas go in as the text "3,4" and come back from getSpecialAreas() as a
        // two-element list, printed as [3, 4].
        IxvobexKey key = new IxvobexKey(7, "12", "AQID", "3,4", 0, new Date(1000));
        // The receiver gets a parceled copy of the key rather than the original, so it only ever
        // sees data that survived writeToParcel and CREATOR.
        LockResultReceiver receiver = new LockResultReceiver(roundTrip(key, IxvobexKey.CREATOR), new LockListener() {
            @Override
            public void onDeviceFound() {
                heard.add("found");
            }

            @Override
            public void onLockOpened(OpenResult result) {
                heard.add("opened " + result);
            }

            @Override
            public void onFailure(OpenResult result) {
                heard.add("failed " + result);
            }
        });
        // DEVICE_FOUND must reach onDeviceFound, DOORS_OPEN_SUCCESS must reach onLockOpened and
        // KEY_RESULT_ERROR must reach onFailure, in that order. The battery level, battery status
        // and room number must all come back unchanged.
        receive(receiver, LockResultReceiver.createResultIntent(LockResult.DEVICE_FOUND));
        receive(receiver, LockResultReceiver.createDetailedResultIntent(LockResult.DOORS_OPEN_SUCCESS, 80, BatteryStatus.BATTERY_UNKNOWN, "12"));
        receive(receiver, LockResultReceiver.createDetailedResultIntent(LockResult.KEY_RESULT_ERROR, 5, BatteryStatus.BATTERY_UNKNOWN, "Special: 3"));
        assertEquals("[found, opened OpenResult{result=DOORS_OPEN_SUCCESS, batteryLevel=80, batteryStatus=BATTERY_UNKNOWN, roomNumber='12'}, "
                + "failed OpenResult{result=KEY_RESULT_ERROR, batteryLevel=5, batteryStatus=BATTERY_UNKNOWN, roomNumber='Special: 3'}]", heard.toString());

        OpenResult result = roundTrip(new OpenResult(LockResult.SCAN_TIMEOUT, 3, BatteryStatus.BATTERY_UNKNOWN, "9"), OpenResult.CREATOR);
        assertEquals("OpenResult{result=SCAN_TIMEOUT, batteryLevel=3, batteryStatus=BATTERY_UNKNOWN, roomNumber='9'}", result.toString());
        IxvobexKey back = roundTrip(key, IxvobexKey.CREATOR);
        assertEquals(key, back);
        // Equality and the creation date are asserted separately, so the key's Date(1000) has to
        // keep its exact millisecond value through the parcel.
        assertEquals(key.getCreationDate(), back.getCreationDate());
        assertEquals("[3, 4]", back.getSpecialAreas().toString());
    }

    @Test
    public void lockResultAndBatteryStatusMapTheirValuesBack() {
        for (LockResult result : LockResult.values()) {
            // DEVICE_FOUND is left out. Every other constant's value, cast to a byte, must map
            // back to that same constant.
            if (result != LockResult.DEVICE_FOUND) assertEquals(result, LockResult.getLockResult((byte) result.getValue()));
        }
        // a code no constant has, and the byte 0xFF (no constant is -1 of the lock's bytes)
        assertEquals(LockResult.OTHER_ERROR, LockResult.getLockResult((byte) 0x30));
        assertEquals(LockResult.OTHER_ERROR, LockResult.getLockResult((byte) 0xFF));
        for (BatteryStatus status : BatteryStatus.values()) {
            assertEquals(status, BatteryStatus.getFromValue(status.getValue()));
        }
        // A value no status has, such as 42, falls back to BATTERY_UNKNOWN.
        assertEquals(BatteryStatus.BATTERY_UNKNOWN, BatteryStatus.getFromValue(42));
    }

    private static void receive(LockResultReceiver receiver, Intent intent) {
        // The intent is parceled first, so its extras must survive serialization as they would
        // when a broadcast crosses processes.
        receiver.onReceive(RuntimeEnvironment.getApplication(), roundTrip(intent, Intent.CREATOR));
    }

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // After the write, the data position is at the end of the parcel. It has to be rewound to
        // 0, or createFromParcel would read past the written data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }
}
