/*
 * Callback for a permission request: one method for a full grant, one receiving the denied
 * permissions.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.definitions.interfaces;

public interface PermissionResponseCallback  {
    void permissionsGranted();
    void permissionDenied(String[] permissions);
}
