/*
 * Gives subclasses one method that walks the user through three prerequisites in a fixed order:
 * runtime permissions, then Bluetooth, then location. Each step starts only from the success
 * callback of the step before, so a later step never runs after an earlier one fails. Only full
 * success reaches the caller's SimpleCallback. Each failure is reported through a static
 * EventHandler call instead, and the callback is not invoked.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.definitions.interfaces;

import android.util.Log;

import com.alrivo.smartlockmodule.bluetoothsdk.EventHandler;
import com.alrivo.smartlockmodule.bluetoothsdk.PermissionsManager;
import com.alrivo.smartlockmodule.bluetoothsdk.ServicesManager;

import java.util.Arrays;

public abstract class BluetoothSdkAbstractClass {
    public static final String TAG = BluetoothSdkAbstractClass.class.getSimpleName() + ":BLE-SDK";

    public void askForPermissionsAndServices(
            PermissionsManager appPermissionsManager,
            ServicesManager appServicesManager,
            SimpleCallback<String> callback
    ) {
        // Logs the permissions still missing before the request, which helps when comparing with
        // the log on success.
        Log.d(TAG, "askUserForMultiplePermissions: " + Arrays.toString(appPermissionsManager.getMissingPermissions()));
        appPermissionsManager.askUserForMultiplePermissions(new PermissionResponseCallback() {
            @Override
            public void permissionDenied(String[] permissions) {
                Log.e(TAG, Arrays.toString(permissions));
                // A denial ends the chain here; neither Bluetooth nor location is requested.
                EventHandler.permissionDenied();
            }
            @Override
            public void permissionsGranted() {
                appServicesManager.turnOnBluetooth(new ServiceResponseCallback() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG,"TurnOnBluetoothService Error (" + errorCode + "):" + errorMessage);
                        // A Bluetooth error is reported as lockDidError with the manager's error
                        // code. The same kind of failure in the location step below reports
                        // serviceDenied instead.
                        EventHandler.lockDidError(errorCode);
                    }
                    @Override
                    public void serviceIsEnabled() {
                        appServicesManager.turnOnLocation(new ServiceResponseCallback() {
                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e(TAG,"TurnOnLocationService Error (" + errorCode + "):" + errorMessage);
                                EventHandler.serviceDenied();

                            }
                            @Override
                            public void serviceIsEnabled() {
                                Log.d(TAG, "All permissions granted, all services enabled!" + Arrays.toString(appPermissionsManager.getMissingPermissions()));
                                // The only place the caller's callback is invoked, reached after
                                // permissions, Bluetooth and location have all succeeded.
                                callback.onSuccess("All permissions granted, all services enabled!");
                            }
                            @Override
                            public void serviceWasDeclined() {
                                EventHandler.serviceDenied();
                            }
                        });
                    }
                    @Override
                    public void serviceWasDeclined() {
                        // Declining Bluetooth reports the same serviceDenied event as declining
                        // location.
                        EventHandler.serviceDenied();
                    }
                });
            }
        });
    }
}
