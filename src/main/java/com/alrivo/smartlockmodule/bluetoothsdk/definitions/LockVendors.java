/*
 * Declares a public class in the definitions package with no fields or methods.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.definitions;

public class LockVendors {
}
