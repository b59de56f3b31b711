/* Stand-in for the mobile-keys SDK's opening type (see MobileKeysApi). */
package com.assaabloy.mobilekeys.api.ble;

public enum OpeningType {
    PROXIMITY
}
