/*
 * Generic dialog-outcome callback; implementers must supply onAccept, while onDecline does nothing
 * by default.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.definitions.interfaces;

public interface DialogCallback<T> {

    void onAccept(T data);
    default void onDecline(T data) {
    }
}
