/*
 * Stand-in for the mobile-keys SDK's opening status (see MobileKeysApi). The order is the
 * stand-in's own: ReaderConnectionListenerImpl reports 3000 + ordinal (ACCESS_DENIED 3001, ...).
 */
package com.assaabloy.mobilekeys.api.ble;

public enum OpeningStatus {
    SUCCESS,
    ACCESS_DENIED,
    READER_FAILURE,
    TIMED_OUT
}
