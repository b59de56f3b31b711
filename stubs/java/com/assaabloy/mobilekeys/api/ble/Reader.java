/* Stand-in for the mobile-keys SDK's reader (see MobileKeysApi); the project reads nothing from it. */
package com.assaabloy.mobilekeys.api.ble;

public class Reader {
}
