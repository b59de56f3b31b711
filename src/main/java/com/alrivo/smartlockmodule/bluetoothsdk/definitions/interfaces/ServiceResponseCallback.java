/*
 * Callback for enabling a device service: declined, enabled, or failed with a code and message.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.definitions.interfaces;

public interface ServiceResponseCallback  {
    void serviceWasDeclined();
    void serviceIsEnabled();
    void onError(int errorCode, String errorMessage);
}
