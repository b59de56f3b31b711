/*
 * Lifecycle observer that only logs each transition of its owner, with the owner and its current
 * state. Each override calls the interface default first and changes no state.
 */
package com.alrivo.smartlockmodule.bluetoothsdk;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Registered once in the BluetoothSdk constructor, so it follows only the activity given to the
 * first init.
 */
public class CustomLifeCycleObserver implements DefaultLifecycleObserver {


    /**
     * The shared ":BLE-SDK" suffix lets all SDK logs be filtered together.
     */
    public static final String TAG = CustomLifeCycleObserver.class.getSimpleName() + ":BLE-SDK";

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
        Log.i(TAG, "onCreate:"+owner.toString()+" :: "+owner.getLifecycle().getCurrentState());
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
        Log.i(TAG, "onDestroy:"+owner.toString()+" :: "+owner.getLifecycle().getCurrentState());
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
        Log.i(TAG, "onPause:"+owner.toString()+" :: "+owner.getLifecycle().getCurrentState());
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
        Log.i(TAG, "onResume:"+owner.toString()+" :: "+owner.getLifecycle().getCurrentState());
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
        Log.i(TAG, "onStart:"+owner.toString()+" :: "+owner.getLifecycle().getCurrentState());
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
        Log.i(TAG, "onStop:"+owner.toString()+" :: "+owner.getLifecycle().getCurrentState());
    }
}
