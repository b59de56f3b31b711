package com.ixvobex.smartphone_key.net.model;

/**
 * What the key frames carry to the lock.
 */
public interface Command {
    byte[] getPayload();

    boolean hasCommunicationKey();

    int getCommunicationKeyNumber();
}
