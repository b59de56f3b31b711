/*
 * Sets up the AES ciphers for one lock session from an ECDH handshake on the secp256r1 curve.
 * initHandshake must run first: it makes an ephemeral key pair, stores the shared secret it agrees
 * with the given public key, builds ephemeralDecryptCipher from HKDF output and returns the
 * ephemeral public key as 64 raw bytes. deriveSessionKeys then reuses that stored secret, mixes in
 * a decrypted challenge and sets encryptCipher and decryptCipher. The cipher fields are
 * package-visible and are read directly by AuthSession.
 */
package ble.lock;

import android.util.Log;

import at.favre.lib.crypto.HKDF;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class SessionCrypto {
    private static final String TAG = "g";
    /**
     * Set only by initHandshake; deriveSessionKeys needs it to be non-null.
     */
    private byte[] sharedSecret;
    Cipher encryptCipher;
    /**
     * Stays null until deriveSessionKeys runs, which AuthSession.decryptFrame takes as the sign to
     * pass frames through unencrypted.
     */
    Cipher decryptCipher;
    Cipher ephemeralDecryptCipher;

    /**
     * Retries by recursion until both coordinates encode to 32 or 33 bytes, so encodePublicKey's
     * length checks pass for the pair it returns.
     */
    private static KeyPair generateEphemeralKeyPair() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        KeyPairGenerator keyPairGeneratorEphemeral = KeyPairGenerator.getInstance("EC");
        keyPairGeneratorEphemeral.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
        KeyPair pair = keyPairGeneratorEphemeral.generateKeyPair();
        ECPublicKey publicKey = (ECPublicKey) pair.getPublic();
        byte[] x = publicKey.getW().getAffineX().toByteArray();
        byte[] y = publicKey.getW().getAffineY().toByteArray();
        // BigInteger.toByteArray adds a leading zero sign byte when the top bit is set, giving 33
        // bytes; a coordinate with leading zero bytes comes out shorter than 32.
        if (x.length != 32 && x.length != 33) {
            Log.e(TAG, "X part of ephemeral public key is " + x.length + " and not 32 and nor 33 byte, trying again.");
            return generateEphemeralKeyPair();
        } else if (y.length != 32 && y.length != 33) {
            Log.e(TAG, "Y part of ephemeral public key is " + y.length + " and not 32 and nor 33 byte, trying again.");
            return generateEphemeralKeyPair();
        } else {
            return pair;
        }
    }

    /**
     * Uses only the first 16 bytes of key and IV. With NoPadding, doFinal input must be a multiple
     * of 16 bytes, which is why AuthSession pads the command payload.
     */
    static Cipher createAesCipher(int mode, byte[] secretKeySpecBytes, byte[] ivParameterSpecBytes) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(secretKeySpecBytes, 0, 16, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivParameterSpecBytes, 0, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, secretKeySpec, ivParameterSpec);
        return cipher;
    }

    /**
     * The HKDF labels match initHandshake, so before the XOR these bytes equal the ephemeral key
     * and IV; the challenge must hold at least 16 bytes.
     */
    void deriveSessionKeys(byte[] challenge) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        HKDF hkdf = HKDF.fromHmacSha256();
        byte[] aesKeyBytes = hkdf.expand(this.sharedSecret, "aes-key".getBytes("US-ASCII"), 16);
        byte[] ivParameterSpecBytes = hkdf.expand(this.sharedSecret, "aes-iv".getBytes("US-ASCII"), 16);
        // Each byte is XORed in place, for example key byte 0x0F with challenge byte 0xFF gives
        // 0xF0.
        xorBytes(aesKeyBytes, challenge);
        xorBytes(ivParameterSpecBytes, challenge);
        this.encryptCipher = createAesCipher(Cipher.ENCRYPT_MODE, aesKeyBytes, ivParameterSpecBytes);
        this.decryptCipher = createAesCipher(Cipher.DECRYPT_MODE, aesKeyBytes, ivParameterSpecBytes);
    }

    private static void xorBytes(byte[] dst, byte[] src) {
        for (int j = 0; j < dst.length; ++j) {
            dst[j] ^= src[j];
            dst[j] = (byte) (255 & dst[j]);
        }

    }

    byte[] initHandshake(ECPublicKey appLockPublicKey) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        KeyPair pair = generateEphemeralKeyPair();
        // Passing null picks the default ECDH provider.
        this.sharedSecret = ecdhSharedSecret(appLockPublicKey, (ECPrivateKey) pair.getPrivate(), null);
        HKDF hkdf = HKDF.fromHmacSha256();
        // The shared secret goes straight into expand as the pseudorandom key; no extract step is
        // run.
        byte[] secretKeySpecBytes = hkdf.expand(this.sharedSecret, "aes-key".getBytes("US-ASCII"), 16);
        byte[] ivParameterSpecBytes = hkdf.expand(this.sharedSecret, "aes-iv".getBytes("US-ASCII"), 16);
        this.ephemeralDecryptCipher = createAesCipher(Cipher.DECRYPT_MODE, secretKeySpecBytes, ivParameterSpecBytes);
        return this.encodePublicKey((ECPublicKey) pair.getPublic());
    }

    /**
     * A non-null provider forces that implementation; otherwise the JCA lookup picks one.
     */
    static byte[] ecdhSharedSecret(ECPublicKey publicKey, ECPrivateKey privateKey, Provider provider) throws InvalidKeyException, NoSuchAlgorithmException {
        KeyAgreement agreement;
        if (provider != null) {
            agreement = KeyAgreement.getInstance("ECDH", provider);
        } else {
            agreement = KeyAgreement.getInstance("ECDH");
        }

        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        return agreement.generateSecret();
    }

    /**
     * Strips the sign byte so that X fills bytes 0 to 31 and Y fills bytes 32 to 63.
     */
    private byte[] encodePublicKey(ECPublicKey publicKey) {
        byte[] bytes = new byte[64];
        byte[] x = publicKey.getW().getAffineX().toByteArray();
        byte[] y = publicKey.getW().getAffineY().toByteArray();
        if (x.length == 33 && x[0] != 0) {
            throw new IllegalStateException("X does not start with 0x00 byte in ephemeral public key");
        } else if (x.length != 32 && x.length != 33) {
            throw new IllegalStateException("X part of ephemeral public key is " + x.length + " and not 32 and nor 33 byte");
        } else if (y.length == 33 && y[0] != 0) {
            throw new IllegalStateException("Y does not start with 0x00 byte in ephemeral public key");
        } else if (y.length != 32 && y.length != 33) {
            throw new IllegalStateException("y part of ephemeral public key is " + y.length + " and not 32 byte nor 33 byte");
        } else {
            // Copying from length minus 32 skips the leading zero: a 33-byte X is copied from
            // offset 1, a 32-byte X from offset 0.
            System.arraycopy(x, x.length - 32, bytes, 0, 32);
            System.arraycopy(y, y.length - 32, bytes, 32, 32);
            return bytes;
        }
    }
}
