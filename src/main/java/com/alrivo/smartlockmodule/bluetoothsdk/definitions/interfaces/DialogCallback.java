package com.alrivo.smartlockmodule.bluetoothsdk.definitions.interfaces;

/**
 * Two outcomes of a dialog, each receiving a value of type T.
 */
public interface DialogCallback<T> {

    void onAccept(T data);
    void onDecline(T data);
}
