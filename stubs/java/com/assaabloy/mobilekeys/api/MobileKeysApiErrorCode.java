/* Stand-in for the mobile-keys SDK's error codes (see MobileKeysApi): SDK_BUSY and the ones the stand-in raises. */
package com.assaabloy.mobilekeys.api;

public enum MobileKeysApiErrorCode {
    SDK_BUSY,
    INVALID_INVITATION_CODE,
    ENDPOINT_NOT_SETUP
}
