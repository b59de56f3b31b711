/*
 * Singleton entry point that a Capacitor plugin uses to drive smart-lock actions. Construction
 * wires up the event bridge, the thread handler, the permission and service managers, device utils
 * and each of the five lock managers. Each public action then routes a SmartLockArguments request
 * by its lockVendorID to one lock manager. Results reach JavaScript only through EventHandler's
 * static methods, which resolve or reject the PluginCall most recently stored there. init must run
 * before any action method, and initEventHandler lets a later call replace that stored PluginCall
 * while keeping the existing instance.
 */
package com.alrivo.smartlockmodule.bluetoothsdk;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.PluginCall;
import com.alrivo.smartlockmodule.bluetoothsdk.definitions.SmartLockArguments;
import com.alrivo.smartlockmodule.bluetoothsdk.definitions.interfaces.BluetoothSdkAbstractClass;
import com.alrivo.smartlockmodule.bluetoothsdk.definitions.interfaces.DialogCallback;
import com.alrivo.smartlockmodule.bluetoothsdk.lockmanagers.ASLockManager;
import com.alrivo.smartlockmodule.bluetoothsdk.lockmanagers.HFLockManager;
import com.alrivo.smartlockmodule.bluetoothsdk.lockmanagers.HFNLockManager;
import com.alrivo.smartlockmodule.bluetoothsdk.lockmanagers.MSLockManager;
import com.alrivo.smartlockmodule.bluetoothsdk.lockmanagers.SALockManager;
import com.alrivo.smartlockmodule.bluetoothsdk.utils.DeviceUtils;
import com.alrivo.smartlockmodule.bluetoothsdk.utils.DialogManager;
import com.alrivo.smartlockmodule.bluetoothsdk.utils.ThreadHandler;

public class BluetoothSdk extends BluetoothSdkAbstractClass {

    private static String TAG =  BluetoothSdk.class.getSimpleName() + ":BLE-SDK";

    private static BluetoothSdk instance;
    public AppCompatActivity activity;
    public PermissionsManager permissionsManager;
    public ServicesManager servicesManager;

    private PluginCall call;

    /**
     * Runs only once per process, from init, and keeps the activity and call given then.
     * PermissionsManager and ServicesManager register activity-result launchers in their
     * constructors, so AndroidX requires this to run before the activity reaches STARTED.
     */
    private BluetoothSdk(AppCompatActivity activity, PluginCall call){
        this.activity = activity;
        this.call = call;
        Log.d(TAG, "test log");

        //init custom lifecycle-observer for debugging
        activity.getLifecycle().addObserver(new CustomLifeCycleObserver());

        // Stores the call so that later EventHandler resolve and reject calls have something to
        // answer.
        EventHandler.init(call, activity);

        // init thread handler
        ThreadHandler.init(activity);

        // init needed util classes
        permissionsManager = new PermissionsManager(activity);
        servicesManager = new ServicesManager(activity);
        deviceUtils = DeviceUtils.init(activity);

        // init all implemented lock-managers
        MSLockManager.init(activity);
        HFLockManager.init(activity);
        SALockManager.init(activity);
        ASLockManager.init(activity);
        HFNLockManager.init(activity);
    }

    /**
     * Static field, set by the first construction and shared across the process.
     */
    public static DeviceUtils deviceUtils;

    /**
     * Lazy singleton: later calls return the first instance and ignore their arguments, so a new
     * activity or call passed here is not picked up; initEventHandler is the way to swap the call.
     */
    public static BluetoothSdk init(AppCompatActivity activity, PluginCall call){
        if(instance == null){
            instance = new BluetoothSdk(activity, call);
        }

        return instance;
    }

    /**
     * Points EventHandler at a new PluginCall and activity for the next action, and returns the
     * existing instance, which is null if init has not run yet.
     */
    public static BluetoothSdk initEventHandler(AppCompatActivity activity, PluginCall call){
        EventHandler.init(call, activity);
        return instance;
    }

    /**
     * Dispatch runs inside the callback given to askForPermissionsAndServices. For example,
     * lockVendorID 1 goes to MSLockManager with the reservation ID, 10 goes to HFNLockManager with
     * lock name and special areas, and an unregistered ID rejects the call.
     */
    public void openLock(SmartLockArguments lockArguments) {
        askForPermissionsAndServices(permissionsManager, servicesManager, success -> {

            // Used for logging only; a serialisation failure is printed and does not stop the
            // open.
            try { Log.i(TAG, "openLock: " + lockArguments.toJSONObject().toString()); } catch (Exception e) { e.printStackTrace(); }

            switch (lockArguments.lockVendorID) {

                // Assa Abloy locks
                case 4:
                case 13:
                    // organisationExtID is parsed as an int here, so a non-numeric value throws
                    // NumberFormatException inside the callback.
                    ASLockManager.init(activity).openLock(lockArguments.key, Integer.parseInt(lockArguments.options.organisationExtID));
                    break;
                case 10:
                    HFNLockManager.init(activity).openLock(lockArguments.key, lockArguments.lockName, lockArguments.options.special_areas);
                    break;
                case 3:
                    SALockManager.init(activity).openLock(lockArguments.key);
                    break;
                case 2:
                    HFLockManager.init(activity).openLock(lockArguments.key, lockArguments.lockName, lockArguments.options.special_areas, servicesManager);
                    break;
                case 1:
                    MSLockManager.init(activity).openLock(lockArguments.key, lockArguments.options.reservationID, servicesManager);
                    break;
                default:
                    Log.e(TAG, "openLock: switch: default = ERROR_LOCK_VENDOR_ID_NOT_REGISTERED:" + lockArguments.lockVendorID);
                    // 9: lock vendor id not registered
                    EventHandler.lockDidError(9);
            }
        });
    }


    /**
     * Only vendor IDs 4 and 13 reach the setup check; any other ID rejects the call with 9.
     */
    public void checkAssaSetupAndCUAK(SmartLockArguments lockArguments){
        askForPermissionsAndServices(permissionsManager, servicesManager, success -> {
            switch (lockArguments.lockVendorID) {
                case 4:
                case 13:
                    Log.i(TAG, "checkAssaSetupAndCUAK: checkIfSetup:");
                    ASLockManager.init(activity).checkIfSetup();
                    break;
                default:
                    Log.d(TAG, "checkAssaSetupAndCUAK: " +
                            "not an assa lock " +
                            "ERROR:"+lockArguments.lockVendorID);
                    EventHandler.lockDidError(9);
            }
        });
    }

    /**
     * Unlike the other actions, this does not go through askForPermissionsAndServices, so the key
     * lookup runs without prompting for permissions or services.
     */
    public void getKey(SmartLockArguments lockArguments){
        switch (lockArguments.lockVendorID) {
            case 4:
            case 13:
                try { Log.d(TAG, "getKey: lockArguments.toJSONObject():"+ lockArguments.toJSONObject().toString()); } catch (Exception e) {}
                ASLockManager.init(activity).getKeyName(lockArguments);
                break;
            default:
                EventHandler.lockDidError(9);
        }
    }


    /**
     * Hands the invitation code from options to the ASLockManager setup; a non-matching vendor ID
     * rejects with 9.
     */
    public void setupAssa(SmartLockArguments lockArguments){
        askForPermissionsAndServices(permissionsManager, servicesManager, success -> {
        switch (lockArguments.lockVendorID){
            case 4:
            case 13:
                Log.i(TAG, "setupAssa: lockArguments.options.invitation_code:"+ lockArguments.options.invitation_code);
                ASLockManager.init(activity).setup(lockArguments.options.invitation_code);
                break;
            default:
                EventHandler.lockDidError(9);
        }
        });
    }

    /**
     * Bridges a one-button dialog to the pending call. Accept resolves it through
     * googlePrivacyDisclaimerSuccess, and a decline reported by the dialog rejects it with the
     * dialog's extraData as the message.
     */
    public void showGooglePrivacyDisclaimer(SmartLockArguments lockArguments) {
        DialogManager.init(activity).showDialogOk(lockArguments.title, lockArguments.message, new DialogCallback<String>() {
            @Override
            public void onAccept(String extraData) {
                EventHandler.googlePrivacyDisclaimerSuccess();
            }

            @Override
            public void onDecline(String extraData) {
                EventHandler.googlePrivacyDisclaimerError(extraData);
            }
        });
    }
}
