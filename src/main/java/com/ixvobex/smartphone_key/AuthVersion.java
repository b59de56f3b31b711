package com.ixvobex.smartphone_key;

/**
 * Authentication version a lock announces in its first frame; getVersion is the number sent back.
 */
public enum AuthVersion {
    INVALID(0),
    VERSION_1(1),
    VERSION_2(2),
    VERSION_3(3);

    private final int version;

    AuthVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
