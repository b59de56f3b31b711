/*
 * Holds one shared instance that records the activity passed to the latest init call; the private
 * constructor leaves init as the only way to get it.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.utils;

import androidx.appcompat.app.AppCompatActivity;

public class DeviceUtils {
    private static DeviceUtils instance;

    public AppCompatActivity activity;

    public static DeviceUtils init(AppCompatActivity activity) {
        if (instance == null) instance = new DeviceUtils();
        instance.activity = activity;
        return instance;
    }

    private DeviceUtils() {
    }
}
