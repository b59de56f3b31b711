/*
 * Makes sure Bluetooth and location are switched on before lock work, asking the user when they
 * are not and reporting through a ServiceResponseCallback. turnOnBluetooth and turnOnLocation each
 * check the current state and either call back at once or show a localized dialog whose accept
 * launches a system activity. The launchers registered in the constructor then report enabled or
 * declined. Each service keeps its own callback field, overwritten by every new request, so a
 * launcher result answers the latest request for that service. Dialogs are German when the default
 * locale language is "de" and English otherwise.
 */
package com.alrivo.smartlockmodule.bluetoothsdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.alrivo.smartlockmodule.R;
import com.alrivo.smartlockmodule.bluetoothsdk.definitions.interfaces.DialogCallback;
import com.alrivo.smartlockmodule.bluetoothsdk.definitions.interfaces.ServiceResponseCallback;
import com.alrivo.smartlockmodule.bluetoothsdk.utils.DialogManager;

import java.util.Locale;

public class ServicesManager {
    public static final String TAG = ServicesManager.class.getSimpleName() + ":BLE-SDK";

    /**
     * Set before the dialog is shown and read later by the launcher result, so a request must
     * precede any result it answers.
     */
    private ServiceResponseCallback bluetoothResponseCallback;
    private ServiceResponseCallback locationResponseCallback;

    public AppCompatActivity activity;
    /**
     * Both launchers are registered in the constructor, which must therefore run before the
     * activity reaches STARTED.
     */
    private ActivityResultLauncher<Intent> bluetoothActivityResultLauncher;
    private ActivityResultLauncher<Intent>  locationActivityResultLauncher;

    public ServicesManager(AppCompatActivity activity){
        this.activity = activity;
        registerActivityResults();
    }

    /**
     * There are three outcomes: without LE support, onError with code 19 after a toast; with
     * Bluetooth already on, serviceIsEnabled; otherwise the user is asked.
     */
    public void turnOnBluetooth(ServiceResponseCallback callback){
        if(!isBluetoothLeSupported()) {
            callback.onError(19, "ERROR_MSG_BLE_LE_NOT_SUPPORTED");
            return;
        }
        if (isBluetoothOn()){
            callback.serviceIsEnabled();
        } else {
            askUserToEnableBluetooth(callback);
        }
    }

    /**
     * The callback is stored before the dialog, so the launcher result that arrives later knows
     * which request to answer.
     */
    private void askUserToEnableBluetooth(ServiceResponseCallback responseCB) {
        bluetoothResponseCallback = responseCB;

        String title;
        String message;
        if (Locale.getDefault().getLanguage().equals("de")) {
            title = "Bluetooth wird benötigt";
            message = "Die App kann nur mit dem Schloss kommunizieren und es öffnen, wenn Bluetooth eingeschaltet ist.";
        } else {
            title = "Bluetooth is required";
            message = "The app is only able to communicate with and to open the lock if the Bluetooth is enabled.";
        }

        // Only accepting the dialog launches the system enable request; the lambda does not use
        // extraData.
        DialogManager.init(activity).showDialogOk(title, message,
                extraData -> bluetoothActivityResultLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)));
    }

    public void bluetoothServiceIsEnabledCallback(){
        bluetoothResponseCallback.serviceIsEnabled();
    }
    public void bluetoothServiceWasDeclinedCallback(){
        bluetoothResponseCallback.serviceWasDeclined();
    }

    public void locationServiceIsEnabledCallback(){
        locationResponseCallback.serviceIsEnabled();
    }
    public void locationServiceWasDeclinedCallback(){
        locationResponseCallback.serviceWasDeclined();
    }

    //Returns the Bluetooth adapter
    public BluetoothAdapter getBluetoothAdapter() {
        // getAdapter returns null on devices without Bluetooth, and isBluetoothOn treats that as
        // off.
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    //Checks if Bluetooth LE is supported on the device.
    public boolean isBluetoothLeSupported(){
        // Shows a short toast as a side effect when LE is unsupported, so the user gets feedback
        // besides the boolean result.
        boolean isSupported =   activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        if (!isSupported) {
            Toast.makeText(activity, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        }

        return isSupported;
    }

    public boolean isBluetoothOn(){
        // Checks if Bluetooth is enabled on the device.
        if (getBluetoothAdapter() == null || !getBluetoothAdapter().isEnabled()){
            return false;
        } else {
            return true;
        }
    }

    //Checks if Location is enabled on the device.
    public boolean isLocationEnabled(){
        LocationManager lm =(LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a device with only network location enabled counts
        // as disabled.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void registerActivityResults(){
        //Register Bluetooth enable activityResultLauncher
        bluetoothActivityResultLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {

                    Log.i(TAG, "registerActivityResultsCB BT: "+result.toString());

                    // Both branches map RESULT_OK to enabled and any other code, including a
                    // cancel, to declined.
                    if(null != result.getData() && result.getData().getAction().equals(BluetoothAdapter.ACTION_REQUEST_ENABLE)){
                        if(result.getResultCode() == Activity.RESULT_OK) {
                            bluetoothServiceIsEnabledCallback();
                        } else {
                            bluetoothServiceWasDeclinedCallback();
                        }
                    } else {
                        if(result.getResultCode() == Activity.RESULT_OK) {
                            bluetoothServiceIsEnabledCallback();
                        } else {
                            bluetoothServiceWasDeclinedCallback();
                        }
                    }
                });

        //Register location settings activityResultLauncher
        locationActivityResultLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Log.i(TAG, "registerActivityResultsCB Location: "+result.toString());

                    // When the result carries no settings action, the result code is not used; the
                    // current GPS state decides instead.
                    if(null != result.getData() && result.getData().getAction().equals(Settings.ACTION_LOCATION_SOURCE_SETTINGS)){
                        if(result.getResultCode() == Activity.RESULT_OK) {
                            locationServiceIsEnabledCallback();
                        } else {
                            locationServiceWasDeclinedCallback();
                        }
                    } else {
                        // For example, if the user turns location on in settings and presses back,
                        // enabled is reported because GPS is now on.
                        if(isLocationEnabled()) {
                            locationServiceIsEnabledCallback();
                        } else {
                            locationServiceWasDeclinedCallback();
                        }
                    }
                });
    }

    /**
     * The callback is stored even when location is already on, so every call overwrites it.
     */
    public void turnOnLocation(ServiceResponseCallback locationResponseCallback) {
        this.locationResponseCallback = locationResponseCallback;
        if(!isLocationEnabled()){
            String title;
            String message;
            if (Locale.getDefault().getLanguage().equals("de")) {
                title = "Standort Berechtigung notwendig";
                message = "Die App kann das Schloss nur öffnen nachdem die Standort Berechtigung erteilt wurde. Wir erheben und speichern keine Standortdaten von Ihnen, es ist lediglich eine Standardanforderung Ihrer Android Version welche notwendig ist um mit dem Schloss über Bluetooth zu kommunizieren.";
            } else {
                title = "Location not enabled";
                message = "The app is only able to open the lock if the location services are enabled. We are not tracking or storing any of your location data, it's just a standard requirement of your android version which is needed to communicate with the lock via bluetooth.";
            }

            // Builds a fresh DialogManager here, whereas the Bluetooth path goes through
            // DialogManager.init.
            new DialogManager(activity).showDialogOk(title, message, new DialogCallback<String>() {
                @Override
                public void  onAccept(String extraData){
                    locationActivityResultLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
        } else {
            // GPS is already enabled, so success is reported at once with no dialog or settings
            // screen.
            locationResponseCallback.serviceIsEnabled();
        }
    }

}
