package com.alrivo.smartlockmodule.bluetoothsdk.definitions;

import android.Manifest;

/**
 * Runtime permissions PermissionsManager asks for. BLUETOOTH_SCAN and BLUETOOTH_CONNECT only
 * count from API 31 on; PermissionsManager skips them below that.
 */
public class Defines {
    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };
}
