/* Stand-in for the mobile-keys SDK's key store (see MobileKeysApi): the endpoint and its keys. */
package com.assaabloy.mobilekeys.api;

import java.util.ArrayList;
import java.util.List;

public class MobileKeys {
    /** Sets the endpoint up with an invitation code the key server knows and takes the keys it issues. */
    public void setUpEndpoint(String invitationCode) throws MobileKeysException {
        List<MobileKey> issued = MobileKeysApi.issuedKeys(invitationCode);
        if (issued == null) {
            throw new MobileKeysException(MobileKeysApiErrorCode.INVALID_INVITATION_CODE, "unknown invitation code " + invitationCode);
        }
        MobileKeysApi.endpointCode = invitationCode;
        MobileKeysApi.keys = issued;
    }

    /** Fetches the set-up endpoint's keys again from the key server. */
    public void refreshKeys() throws MobileKeysException {
        if (MobileKeysApi.endpointCode == null) {
            throw new MobileKeysException(MobileKeysApiErrorCode.ENDPOINT_NOT_SETUP, "endpoint is not set up");
        }
        List<MobileKey> issued = MobileKeysApi.issuedKeys(MobileKeysApi.endpointCode);
        MobileKeysApi.keys = issued != null ? issued : new ArrayList<>();
    }

    public List<MobileKey> listMobileKeys() throws MobileKeysException {
        if (MobileKeysApi.busy > 0) {
            MobileKeysApi.busy--;
            throw new MobileKeysException(MobileKeysApiErrorCode.SDK_BUSY, "another operation is running");
        }
        return new ArrayList<>(MobileKeysApi.keys);
    }
}
