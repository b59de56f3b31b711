/*
 * Carries lock-operation results to a listener through a broadcast. The static factories build
 * intents with a shared action and extras, createIntentFilter matches that action for
 * registration, and onReceive turns the extras back into enums and calls the matching listener
 * method, sending an open-doors event to LogManager for success and failure alike. Enums cross the
 * intent as name() strings, so sender and receiver must use the same constants.
 */
package lock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.ixvobex.smartphone_key.OpenResult;
import com.ixvobex.smartphone_key.ble.model.BatteryStatus;
import com.ixvobex.smartphone_key.listeners.LockListener;
import com.ixvobex.smartphone_key.net.LogManager;
import com.ixvobex.smartphone_key.net.model.IxvobexKey;
import com.ixvobex.smartphone_key.receiver.LockResult;

public final class LockResultReceiver extends BroadcastReceiver {
    private final static String ACTION_RECEIVED_LOCK_ACTION = "com.mitrako.hafelekeysdk.receiver.OpenLockReceiver";
    /**
     * These extra keys must match between the create methods and onReceive.
     */
    private final static String LOCK_ACTION_KEY = "lock_action";
    private final static String BATTERY_STATUS_KEY = "battery_status_key";
    private final static String BATTERY_LEVEL_KEY = "battery_level_key";
    private final static String ROOM_NUMBER_KEY = "room_number_key";

    private final IxvobexKey ixvobexKey;

    private final LockListener listener;

    /**
     * Result only: onReceive then sees battery level 0, no battery status and a null room number.
     */
    public static Intent createResultIntent(LockResult lockResult) {
        Intent resultIntent = new Intent(ACTION_RECEIVED_LOCK_ACTION);
        resultIntent.putExtra(LOCK_ACTION_KEY, lockResult.name());
        return resultIntent;
    }

    /**
     * lockResult and batteryStatus must be non-null, since their name() values are stored.
     */
    public static Intent createDetailedResultIntent(LockResult lockResult, int batteryLevel, BatteryStatus batteryStatus, String roomNumber) {
        Intent resultIntent = new Intent(ACTION_RECEIVED_LOCK_ACTION);
        resultIntent.putExtra(LOCK_ACTION_KEY, lockResult.name());
        resultIntent.putExtra(BATTERY_LEVEL_KEY, batteryLevel);
        resultIntent.putExtra(BATTERY_STATUS_KEY, batteryStatus.name());
        resultIntent.putExtra(ROOM_NUMBER_KEY, roomNumber);

        return resultIntent;
    }

    public static IntentFilter createIntentFilter() {
        return new IntentFilter(ACTION_RECEIVED_LOCK_ACTION);
    }

    public LockResultReceiver(IxvobexKey ixvobexKey, LockListener listener) {
        this.ixvobexKey = ixvobexKey;
        this.listener = listener;
    }

    private final static String TAG = "f.a";


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received broadcast");

        String lockActionName = intent.getStringExtra(LOCK_ACTION_KEY);
        String roomNumber = intent.getStringExtra(ROOM_NUMBER_KEY);
        int batteryLevel = intent.getIntExtra(BATTERY_LEVEL_KEY, 0);
        String batteryStatusName = intent.getStringExtra(BATTERY_STATUS_KEY);

        // Defaults to BATTERY_UNKNOWN when the extra is absent or empty, as with intents from
        // createResultIntent.
        BatteryStatus batteryStatus = BatteryStatus.BATTERY_UNKNOWN;
        if (!TextUtils.isEmpty(batteryStatusName)) {
            batteryStatus = BatteryStatus.valueOf(batteryStatusName);
        }

        // valueOf throws if the extra is missing or names no LockResult constant.
        LockResult action = LockResult.valueOf(lockActionName);

        Log.d(TAG, "Received action: " + action);
        // DEVICE_FOUND only notifies the listener; success and every other result are also logged,
        // with the boolean telling success from failure.
        switch (action) {
            case DOORS_OPEN_SUCCESS:
                LogManager.getInstance().sendOpenDoorsEvent(ixvobexKey.getReservationId(), ixvobexKey.getCreationDate(), true, roomNumber, action.getValue(), batteryStatus.getValue(), batteryLevel);
                listener.onLockOpened(new OpenResult(LockResult.DOORS_OPEN_SUCCESS, batteryLevel, batteryStatus, roomNumber));
                break;

            case DEVICE_FOUND:
                listener.onDeviceFound();
                break;

            default:
                LogManager.getInstance().sendOpenDoorsEvent(ixvobexKey.getReservationId(), ixvobexKey.getCreationDate(), false, roomNumber, action.getValue(), batteryStatus.getValue(), batteryLevel);
                listener.onFailure(new OpenResult(action, batteryLevel, batteryStatus, roomNumber));
                break;
        }
    }
}
