/*
 * Hosts the Capacitor bridge and registers the smart-lock plugin before the bridge is built; it
 * also logs a marker each time the activity starts.
 */
package com.alrivo.hbapp;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.getcapacitor.BridgeActivity;
import com.alrivo.smartlockmodule.SmartLockModulePlugin;

public class MainActivity extends BridgeActivity {
    public final String TAG = getClass().getSimpleName();
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The plugin is registered once, before super.onCreate() builds the bridge with it.
        registerPlugin(SmartLockModulePlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        // Posting defers the log until the main looper handles the message, so it runs after
        // super.onStart() returns.
        new Handler().post(() -> {
            Log.i(TAG, "ONSTART");
        });
        super.onStart();
    }
}
