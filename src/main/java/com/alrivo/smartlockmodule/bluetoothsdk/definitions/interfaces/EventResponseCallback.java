/*
 * Declares a public interface that has no methods of its own.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.definitions.interfaces;

public interface EventResponseCallback {
}
