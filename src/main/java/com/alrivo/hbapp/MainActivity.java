package com.alrivo.hbapp;

import android.os.Handler;
import android.util.Log;

import com.getcapacitor.BridgeActivity;
import com.alrivo.smartlockmodule.SmartLockModulePlugin;

public class MainActivity extends BridgeActivity {
    public final String TAG = getClass().getSimpleName();
    @Override
    public void onStart()
    {
        // The posted log runs on a later pass of the current thread's looper, after onStart
        // returns.
        new Handler().post(() -> {
            Log.i(TAG, "ONSTART");
        });
        // The plugin is registered before super.onStart().
        getBridge().registerPlugin(SmartLockModulePlugin.class);
        super.onStart();
    }
}
