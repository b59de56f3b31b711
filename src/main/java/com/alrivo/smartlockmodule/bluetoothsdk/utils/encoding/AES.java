package com.alrivo.smartlockmodule.bluetoothsdk.utils.encoding;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (ECB) without padding: the result keeps whatever filled the last block, which the
 * callers strip or skip.
 */
public class AES {
    private SecretKeySpec key;

    /** The 16-byte key. */
    public void setKey(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    /** Decrypts whole 16-byte blocks; other lengths throw. */
    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }
}
