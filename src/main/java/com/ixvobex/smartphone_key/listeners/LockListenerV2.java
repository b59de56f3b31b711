package com.ixvobex.smartphone_key.listeners;

/**
 * Also told when the lock speaks no authentication version this SDK knows.
 */
public interface LockListenerV2 extends LockListener {
    void onUpdateRequired();
}
