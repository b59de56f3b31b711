/*
 * Requests the runtime permissions listed in Defines.PERMISSIONS and reports the outcome through a
 * PermissionResponseCallback. askUserForMultiplePermissions stores the callback, computes what is
 * still missing, and either answers at once or launches the system request. The launcher
 * registered in the constructor then re-checks the permissions and calls back. Because the
 * callback field is shared, a new request replaces the one that a pending result will answer.
 * Bluetooth connect and scan permissions count as missing only on API 31 and later.
 */
package com.alrivo.smartlockmodule.bluetoothsdk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.alrivo.smartlockmodule.bluetoothsdk.definitions.Defines;
import com.alrivo.smartlockmodule.bluetoothsdk.definitions.interfaces.PermissionResponseCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionsManager {
    public static final String TAG = PermissionsManager.class.getSimpleName() + ":BLE-SDK";
    public AppCompatActivity activity;
    /**
     * Registered in the constructor, so the manager must be created before its activity reaches
     * STARTED.
     */
    private ActivityResultLauncher activityResultLauncher;
    private PermissionResponseCallback callBack;

    public PermissionsManager(AppCompatActivity activity){
        this.activity = activity;
        registerActivityResultLauncher();
    }

    /**
     * If nothing is missing, the callback fires synchronously and no system dialog is shown.
     */
    public void askUserForMultiplePermissions(PermissionResponseCallback callBack) {
        this.callBack = callBack;
        String[] missingPermissions = getMissingPermissions();

        if(missingPermissions.length > 0) {
            Log.i(TAG, "Asking for missing permissions:" +Arrays.toString(missingPermissions));
            activityResultLauncher.launch(missingPermissions);
        } else {
            Log.i(TAG, "askUserForMultiplePermissions: permissions granted!" +Arrays.toString(missingPermissions));
            callBack.permissionsGranted();
        }

    }

    // Returns empty array (0 size) if no permissions are missing
    public String[] getMissingPermissions() {
        List<String> notGrantedPermissions = new ArrayList<>();
        // An entry is listed only if it is not granted. For example, on API 30 an ungranted
        // BLUETOOTH_SCAN is skipped, while any other ungranted entry is added.
        for (String permission :  Defines.PERMISSIONS) {
            // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are only requested from API 31 (S) on
            int currentAPIVersion = Build.VERSION.SDK_INT;
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                switch (permission) {
                    case Manifest.permission.BLUETOOTH_CONNECT:
                    case Manifest.permission.BLUETOOTH_SCAN:
                        if (currentAPIVersion >= Build.VERSION_CODES.S) {
                            notGrantedPermissions.add(permission);
                        }
                        break;
                    default:
                        notGrantedPermissions.add(permission);
                }
            }
        }
        // The zero-length array lets toArray allocate a result of the right size itself.
        return notGrantedPermissions.toArray(new String[0]);
    }

    public void registerActivityResultLauncher(){
        activityResultLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions() ,
                result -> {

                    String[] permissionsToGrant = getMissingPermissions();
                    // A single false in the result map counts as a denial of the whole request.
                    boolean containsDenied = result.containsValue(false);

                    if(containsDenied){
                        Log.w(TAG, "activityResultCB: declined: "+result.toString());
                        // Passes the permissions still missing after the dialog, recomputed from
                        // the current grant state rather than taken from the result map.
                        callBack.permissionDenied(getMissingPermissions());
                    } else {
                        Log.i(TAG, "activityResultCB:" + result.toString());
                        callBack.permissionsGranted();
                    }
                });
    }
}
