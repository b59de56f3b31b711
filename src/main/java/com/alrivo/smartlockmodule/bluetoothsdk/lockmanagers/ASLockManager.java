/*
 * Drives the Mobile Keys SDK through MobileKeysApiFacade to look up and use a key for a lock.
 * Every outcome is reported through EventHandler's static methods rather than through return
 * values. A single instance exists, obtainable only through init, which also stores the activity
 * that every later facade call is passed. getKeyName and openLock both set the organisation id as
 * the only service code before listing keys. getKeyName then matches each key's label and card
 * number against the arguments. openLock instead schedules a foreground reader scan with a
 * 15-second timeout on ThreadHandler's handler.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.lockmanagers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.google.gson.Gson;
import com.alrivo.smartlockmodule.bluetoothsdk.EventHandler;
import com.alrivo.smartlockmodule.bluetoothsdk.definitions.SmartLockArguments;
import com.alrivo.smartlockmodule.bluetoothsdk.lockvendors.assaabloy.MobileKeysApiFacade;
import com.alrivo.smartlockmodule.bluetoothsdk.lockvendors.assaabloy.ReaderConnectionListenerImpl;
import com.alrivo.smartlockmodule.bluetoothsdk.utils.ThreadHandler;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class ASLockManager {
    private static final String TAG = ASLockManager.class.getSimpleName() + ":BLE-SDK";
    /**
     * Set by the first init call and never cleared, so later init calls reuse it.
     */
    private static ASLockManager instance = null;

    /**
     * Context for MobileKeysApiFacade, the reader callback and the scan notification; init
     * replaces it only with a non-null activity.
     */
    public AppCompatActivity activity;
    /**
     * Counts SDK_BUSY retries in getKeyName. It is reset to 0 once the keys are listed, or when a
     * failure is not retried.
     */
    private int retryCount;
    /**
     * The receiver of the latest openLock; it is unregistered before the next one is registered.
     */
    private ReaderConnectionCallback registeredCallback;

    private ASLockManager() {}
    /**
     * Creates the singleton on first use, hands the activity to MobileKeysApiFacade.getInstance
     * and returns the same instance every time. The private constructor makes this the only way to
     * get one.
     */
    public static ASLockManager init(AppCompatActivity activity) {
        if (instance == null) instance = new ASLockManager();
        MobileKeysApiFacade.getInstance(activity);
        // A null activity keeps the one from an earlier init, so calling init(null) first leaves
        // activity null.
        instance.activity = activity != null ? activity : instance.activity;;
        Log.d(TAG, "MobileKeysApiFacade.getInstance: " + activity + instance.toString());
        return instance;
    }

    public void checkIfSetup() {
        MobileKeysApiFacade.getInstance(activity).setUpCheck(activity);
    }

    /**
     * Reports keyIsFound(lockName) at the first matching key. It reports keyIsNotFound(13) when no
     * key matches, when the list is empty, or when listing fails and is not retried. Nothing is
     * returned.
     */
    public void getKeyName(SmartLockArguments smartLockArguments) {
        // options.lockExtID must parse as an integer. It is parsed here, before the try, so a
        // NumberFormatException from this line is not handled by the catch below.
        Log.v(TAG, String.format(
                "CALLED: getKeyName " +
                        "\norganisationExtID: %d, lockExtID: %d " +
                        "and ResID: %s",
                smartLockArguments.organisationExtID,
                Integer.parseInt(smartLockArguments.options.lockExtID),
                smartLockArguments.options.reservationID
        ));
        try {
            // The organisation id is the single service code, and organisationExtID must be
            // non-null to be unboxed here.
            int[] serviceCodes = { smartLockArguments.organisationExtID };
            MobileKeys mobileKeys = MobileKeysApiFacade.getInstance(activity).getMobileKeys();
            Log.d(TAG, "getKeyName: mobileKeys: " + mobileKeys.toString());

            // Service codes are updated before keys are listed, so the listing below runs with
            // this organisation's code in place.
            MobileKeysApiFacade.getInstance(activity).updateServiceCodes(serviceCodes);
            Log.d(TAG, "getKeyName: serviceCodes: "+ Arrays.toString(serviceCodes));

            List<MobileKey> mobileKeyList = mobileKeys.listMobileKeys();
            // Reached only when listing succeeded, so a success after SDK_BUSY retries starts the
            // next call's count from zero.
            retryCount = 0;
            Log.d(TAG, "getKeyName: " + mobileKeyList.toString());

            // The loop returns at the first match. Falling out of the loop reports
            // keyIsNotFound(13), and so does an empty list.
            if ( mobileKeyList.size() != 0) {
                Log.d(TAG, "getKeyName: mobileKeyList.size(): Key count: " + mobileKeyList.size());
                Iterator<MobileKey> iterator = mobileKeyList.iterator();
                // Each key is tested in turn: the organisation id from its label first, then its
                // card number against reservationID, then the label's areas against lockExtID.
                while ( iterator.hasNext() ) {
                    MobileKey mobileKey = iterator.next();
                    Log.d(TAG, "Key: " + mobileKey
                            + "\nLabel: " + mobileKey.getLabel()
                            + "\nDescription: " + mobileKey.getCardNumber()
                    );


                    // label consists of ${areaIds}#${orgId}
                    String[] labelParts = mobileKey.getLabel().split("#");
                    // checks ORGANISATION ID
                    if (labelParts.length < 2 || Integer.parseInt(labelParts[1]) != smartLockArguments.organisationExtID ) {
                        // For example, a label of "5" has one part and is skipped, as is "5#8"
                        // when the organisation is 7.
                        continue;
                    }

                    // reservation ids match
                    if (mobileKey.getCardNumber().equals(smartLockArguments.options.reservationID)) {
                        // A reservation match reports the key without checking the label's areas.
                        Log.d(TAG, "reservationId match! keyIsFound:" + smartLockArguments.lockName);
                        EventHandler.keyIsFound(smartLockArguments.lockName);
                        return;
                    }

                    // Example: label "3,10-12#7", organisation 7, lockExtID "11". The areas part
                    // "3,10-12" splits into "3", which is not 11, and "10-12", whose walk 10, 11
                    // matches at 11 and returns.
                    String[] ranges = labelParts[0].split(",");
                    // checks LOCK ID
                    for (String areaId : ranges) {
                        // an empty piece, as in "#7" or "3,,5#7", names no lock
                        if (areaId.isEmpty()) continue;
                        // if is a range
                        if (areaId.contains("-")) {
                            String[] doorRange = areaId.split("-");
                            // A piece with more than one dash, such as "1-2-3", is skipped.
                            if (doorRange.length != 2) continue;
                            // Both bounds are inclusive; a reversed range such as "12-10" never
                            // enters the loop and matches nothing.
                            for (int area = Integer.parseInt(doorRange[0]); area <= Integer.parseInt(doorRange[1]); area++) {
                                Log.d(TAG, "doorRange: " + area);
                                if (area == Integer.parseInt(smartLockArguments.options.lockExtID)) {
                                    Log.d(TAG, "doorRange match");
                                    EventHandler.keyIsFound(smartLockArguments.lockName);
                                    return;
                                }
                            }
                        } else {
                            // Both sides are parsed as integers, so a piece "011" still matches
                            // lockExtID "11".
                            if (Integer.parseInt(areaId) == Integer.parseInt(smartLockArguments.options.lockExtID)) {
                                Log.d(TAG, "doorValue match");
                                EventHandler.keyIsFound(smartLockArguments.lockName);
                                return;
                            }
                        }
                    }

                }
                // keyIsNotFound
                EventHandler.keyIsNotFound(13);

            } else {
                // keyIsNotFound
                Log.e(TAG, "getKeyName: Keys are empty: mobileKeyList.size == 0 or null: " + "serviceCodes:" + Arrays.toString(serviceCodes));
                Log.e(TAG, new Gson().toJson(mobileKeyList));
                EventHandler.keyIsNotFound(13);
            }
        } catch (MobileKeysException e) {
            Log.e(TAG,"failed to find mobile keys: retry:" + retryCount + " ::: " +  e.getErrorCode() + e.getCauseMessage() + e.getMessage() + e.getCause() + e.getLocalizedMessage());
            // Only SDK_BUSY is retried, and only while retryCount is below 5. Counts 0 to 4 each
            // allow one more attempt, so at most five retries follow the first attempt. When the
            // sixth attempt fails, the count is 5 and keyIsNotFound(13) is reported.
            if (e.getErrorCode() == MobileKeysApiErrorCode.SDK_BUSY && retryCount < 5) {
                // The post-increment logs the count before it is raised.
                Log.d(TAG, "RETRY: getKeyName -> retries=" + retryCount++);
                // The retry is an immediate recursive call on the same thread, with no delay
                // between attempts.
                getKeyName(smartLockArguments);
            } else {
                // Error(Key is not found)
                EventHandler.keyIsNotFound(13);
                // Reset so the next getKeyName call starts with a full retry budget.
                retryCount = 0;
            }
        }
    }
    /**
     * Checks that the organisation has at least one listed key and reports lockIsOpening. It then
     * posts the scan setup to ThreadHandler's handler and returns before scanning begins.
     */
    public void openLock(String key, int organisationExtID) {
        Log.d(TAG, "CALLED: openLock" + "\n and org id " + organisationExtID);
        // Created with the activity. Its receiver is registered later, inside the posted runnable,
        // in place of the previous call's.
        ReaderConnectionCallback readerConnectionCallback = new ReaderConnectionCallback(activity);
        try {
            // As in getKeyName, the organisation id is the single service code.
            int[] serviceCodes = { organisationExtID };
            Log.d(TAG, "openLock: serviceCodes: "+ Arrays.toString(serviceCodes));
            MobileKeys mobileKeys = MobileKeysApiFacade.getInstance(activity).getMobileKeys();

            // This listing runs before the service codes are updated and only feeds the log; the
            // list checked below is fetched again afterwards.
            Log.d(TAG, "openLock: mobileKeys: " + mobileKeys.listMobileKeys().toString());


            MobileKeysApiFacade.getInstance(activity).updateServiceCodes(serviceCodes);
            List<MobileKey> mobileKeyList = mobileKeys.listMobileKeys();

            Log.d(TAG, "openLock: mobileKeyList: " + mobileKeyList.toString());

            // Any listed key is enough to start scanning; unlike getKeyName, labels and lock ids
            // are not checked.
            if (mobileKeyList.size() != 0) {
                Log.d(TAG, "OpenLock: before lock opening");

                // Reported before the handler runs the posted setup, so lockIsOpening is sent
                // before scanning starts.
                EventHandler.lockIsOpening();

                Log.d(TAG, "OpenLock: before lock opening");
                // The same channel id is used on every call.
                final String notificationChannelId = "AssaOpenLockNotificationChannel";
                final ReaderConnectionController readerConnectionController = MobileKeysApiFacade.getInstance(activity).getReaderConnectionController();
                // Runs 15 s after the posted setup unless it is removed from the handler first; it
                // reports lockDidError(12) and stops scanning.
                final Runnable runnableCode = () -> {
                    Log.d(TAG, "OpenLock: TIMED OUT!");
                    EventHandler.lockDidError(12);
                    Log.d(TAG, "OpenLock: Stop scanning");
                    readerConnectionController.stopScanning();

                };
                Log.d(TAG, "OpenLock: after final");
                Log.d(TAG, "OpenLock: AssaOpenLockNotificationChannel");


                // This block runs later on the handler's thread, in posting order. So the swap of
                // registeredCallback follows the order of the openLock calls.
                ThreadHandler.getInstance().handler.post(
                        () -> {
                            // 15*1000 is 15000 ms, counted from when this block runs, not from the
                            // openLock call.
                            ThreadHandler.getInstance().handler.postDelayed(runnableCode,15*1000);
                            // Notification channels exist only from Android 8.0 (API 26); on older
                            // versions the builder's channel id is ignored.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Log.d(TAG, "OpenLock: VERSION.SDK_INT : " + Build.VERSION.SDK_INT);
                                NotificationChannel channel = new NotificationChannel(
                                        notificationChannelId,
                                        "Assa_OpenLock_Channel",
                                        NotificationManager.IMPORTANCE_LOW
                                );

                                NotificationManager manager = activity.getApplicationContext().getSystemService(NotificationManager.class);
                                // requireNonNull throws NullPointerException if no
                                // NotificationManager is returned, which ends this runnable before
                                // scanning starts.
                                Objects.requireNonNull(manager).createNotificationChannel(channel);
                            }

                            // Low importance and secret visibility keep the notification needed by
                            // startForegroundScanning quiet and off the lock screen.
                            final Notification serviceNotification = new NotificationCompat
                                    .Builder(activity.getApplicationContext(), notificationChannelId)
                                    .setContentTitle("Opening Door by ASSA")
                                    .setOnlyAlertOnce(true)
                                    .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                                    .build();

                            Log.d(TAG, "OpenLock: after notification");
                            // Only one receiver stays registered: the previous call's receiver is
                            // unregistered before this call's takes its place.
                            if (registeredCallback != null) registeredCallback.unregisterReceiver();
                            registeredCallback = readerConnectionCallback;
                            // The listener gets the controller, the handler and the timeout
                            // runnable, which ties this scan to the timeout posted above.
                            readerConnectionCallback.registerReceiver(new ReaderConnectionListenerImpl(readerConnectionController, ThreadHandler.getInstance().handler, runnableCode));
                            readerConnectionController.startForegroundScanning(serviceNotification);
                        }
                );

                Log.d(TAG, "OpenLock: before catch");
            } else {
                Log.e(TAG, "openLock: Keys are empty: mobileKeyList.size == 0 OR null");
                // With no keys, the callback created above is never registered. The lock error
                // then uses 13, the same code getKeyName passes to keyIsNotFound.
                EventHandler.lockDidError(13);
            }
        } catch (MobileKeysException error) {
            // A listing failure is reported as keyIsNotFound(13), not as a lock error, and nothing
            // is posted to the handler.
            Log.e(TAG,"failed to find mobile keys: " +  error.getErrorCode() + " : " + error.getCauseMessage() + " : "+ error.getMessage() + " : " + error.getCause() + " : " + error.getLocalizedMessage());
            // Error(Key is not found)
            EventHandler.keyIsNotFound(13);
        }
    }

    /**
     * Passes apiKey to the facade's setUpEndpoint, using the activity stored by init.
     */
    public void setup(String apiKey) {
        MobileKeysApiFacade.getInstance(activity).setUpEndpoint(apiKey);
    }
}
