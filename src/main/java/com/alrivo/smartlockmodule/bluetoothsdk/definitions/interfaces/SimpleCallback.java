/*
 * Generic single-method callback that receives one result value on success.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.definitions.interfaces;

public interface SimpleCallback<T> {
    void onSuccess(T data);
}
