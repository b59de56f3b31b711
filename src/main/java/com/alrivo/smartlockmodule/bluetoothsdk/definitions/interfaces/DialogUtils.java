/*
 * Abstract holder of a static dispatch method taking a DialogCallback and an action object.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.definitions.interfaces;

public abstract class DialogUtils {
    public static void dispatch(DialogCallback callback, Object action) {
    }
}
