package ble.lock;

import android.os.Build;
import android.util.Log;

import com.ixvobex.smartphone_key.AuthVersion;
import com.ixvobex.smartphone_key.OpenResult;
import com.ixvobex.smartphone_key.net.model.Command;
import com.ixvobex.smartphone_key.receiver.LockResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ble.LockController;
import ble.packet.AuthPacket;
import ble.packet.Packet;
import ble.packet.RawPacket;
import ble.packet.SessionPacket;
import ble.util.DelayedTaskScheduler;
import ble.util.HexUtils;

public class AuthSession implements FrameCipher {
    private static final String TAG = "f";
    private final SessionCrypto crypto = new SessionCrypto();

    private final BleLockConnection connection;
    private final Command command;
    private final DelayedTaskScheduler scheduler;
    private final LockDevice device;
    private final LockController lockController;

    private byte[] pendingFrame = null;
    /**
     * The index of the key chunk that is currently being sent
     */
    private int partIndex;
    /**
     * the CRC we expect from authentication request 2
     */
    private int expectedCrc;
    /**
     * the CRC we expect from authentication request 1
     */
    private int pendingCrc;
    /**
     * the last CRC we have validated, used as seed for the key data frame CRC
     */
    private int lastCrc;

    static {
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    AuthSession(BleLockConnection connection, Command command, DelayedTaskScheduler scheduler, LockDevice device, LockController lockController) {
        this.connection = connection;
        this.command = command;
        this.scheduler = scheduler;
        this.device = device;
        this.lockController = lockController;
    }

    private int getPendingCrc() {
        return this.pendingCrc;
    }

    // the CRC is stored little-endian in the last two bytes
    private int readTrailingCrc(byte[] packet) {
        return (HexUtils.toUnsignedInt(packet[packet.length - 1]) << 8)
                + HexUtils.toUnsignedInt(packet[packet.length - 2]);
    }

    private void onAuthenticationTimeout() {
        Log.d(TAG, "No answer to authenticationRequest (onAuthenticationPassed) within 600ms");
        this.connection.failWithLockResult(LockResult.DEVICE_RESPONSE_ERROR);
    }

    @Override
    public Packet decryptFrame(byte[] response) throws BadPaddingException, IllegalBlockSizeException {
        Log.d(TAG, "decodeCharacteristicChange() input length=" + response.length);
        Cipher localDecryptCipher = this.crypto.decryptCipher;
        if (localDecryptCipher == null) {
            return new Packet(response);
        } else {
            byte[] decryptedResponse = localDecryptCipher.doFinal(response);
            return new Packet(decryptedResponse);
        }
    }

    @Override
    public void handleSessionFrame(final SessionPacket encryptedPacket) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (!encryptedPacket.isSecondType()) {
            Log.d(TAG, "AuthenticateDataFrame has invalid header: <" + encryptedPacket.toHexString() + ">");
        } else {
            this.scheduler.cancelPending();

            int headerCrc = encryptedPacket.computeCrc(this.getExpectedCrc());
            if (!encryptedPacket.checksumMatches(headerCrc)) {
                Log.d(TAG, "Invalid CRC");
                this.connection.failWithLockResult(LockResult.INVALID_AUTHENTICATED_2_CRC);
                return;
            }

            device.setNonceFromFrame(encryptedPacket);
            final byte[] challenge = encryptedPacket.getChallenge();
            final byte[] decryptedChallenge = this.crypto.ephemeralDecryptCipher.doFinal(challenge);
            this.crypto.deriveSessionKeys(decryptedChallenge);
            final byte[] paddedCommandId = this.padToBlock(command.getPayload());
            final byte[] encryptedCommandId = this.crypto.encryptCipher.doFinal(paddedCommandId);
            this.buildKeyChunks(encryptedCommandId);
            this.partIndex = 0;

            this.scheduler.schedule(() -> AuthSession.this.sendFirstPart(), 100L, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void handleAuthFrame(final AuthPacket authPacket) {
        this.scheduler.cancelPending();
        this.setPendingCrc(this.device.getKeyId());
        this.pendingFrame = null;
        final int crc = authPacket.computeCrc(this.getPendingCrc());
        if (!authPacket.checksumMatches(crc)) {
            Log.d(TAG, "Invalid CRC");
            this.connection.failWithLockResult(LockResult.INVALID_AUTHENTICATED_1_CRC);
        } else {
            this.setLastCrc(crc);
            this.scheduler.schedule(() -> AuthSession.this.sendKeyCommand(), 20L, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void handleWrittenFrame(final RawPacket packet) {
        TimeUnit timeUnit;
        DelayedTaskScheduler schedule;
        Runnable runnable;
        long timeout;
        if (!packet.sameBytes(this.pendingFrame)) {
            if (this.device.getKeyCount() > 0 && packet.sameBytes(this.device.getKeyBlock(partIndex))) {
                if (this.partIndex < this.device.getKeyCount() - 1) {
                    ++this.partIndex;
                    schedule = this.scheduler;
                    runnable = () -> {
                        AuthSession.this.sendNextPart();
                    };
                    timeUnit = TimeUnit.MILLISECONDS;
                    timeout = 10L;
                } else {
                    schedule = this.scheduler;
                    runnable = () -> {
                        AuthSession.this.onKeyTimeout();
                    };
                    timeUnit = TimeUnit.MILLISECONDS;
                    timeout = 6000L;
                }
            } else {
                Log.d(TAG, "Something is wrong. We have sent part " + this.partIndex + " of " + this.device.getKeyCount() + " but the confirmed bytes don't match what we have tried to send");
                return;
            }
        } else {
            schedule = this.scheduler;
            runnable = () -> {
                AuthSession.this.onAuthenticationTimeout();
            };
            timeUnit = TimeUnit.MILLISECONDS;
            timeout = 600L;
        }
        schedule.schedule(runnable, timeout, timeUnit);
    }

    private void onKeyTimeout() {
        Log.e(TAG, "Error, no key result retrieved within 6000ms");
        this.connection.listener.onFailure(new OpenResult(LockResult.KEY_RESULT_ERROR));
        this.connection.forceDisconnect();
    }

    private void sendFirstPart() {
        this.sendChunk(this.partIndex);
    }

    private void sendNextPart() {
        this.sendChunk(this.partIndex);
    }

    private void setLastCrc(int crc) {
        this.lastCrc = crc;
    }

    private void setPendingCrc(int crc) {
        this.pendingCrc = crc;
    }

    private int getExpectedCrc() {
        return this.expectedCrc;
    }

    private void setExpectedCrc(int crc) {
        this.expectedCrc = crc;
    }

    private byte[] padToBlock(byte[] payload) {
        if (payload.length % 16 == 0) {
            return payload;
        } else {
            final int roundedLength = payload.length + (16 - payload.length % 16);
            Log.d(TAG, "padding key of " + payload.length + " bytes to " + roundedLength);
            byte[] paddedPayload = new byte[roundedLength];
            System.arraycopy(payload, 0, paddedPayload, 0, payload.length);

            for (int i = payload.length; i < roundedLength; ++i) {
                paddedPayload[i] = 0;
            }

            return paddedPayload;
        }
    }

    private void sendChunk(int index) {
        try {
            this.lockController.writeData(this.device.getKeyBlock(index));
        } catch (Exception ignored) {
        }

    }

    private void buildKeyChunks(byte[] key) {
        List keyList = new ArrayList();
        int totalKeys = key.length / 64;
        final int remainder = key.length % 64;
        if (remainder != 0) {
            ++totalKeys;
        }

        for (int i = 0; i < totalKeys; ++i) {
            byte[] chunk = createKeyChunk(key, i, totalKeys, i == totalKeys - 1 && remainder != 0 ? remainder : 64);
            keyList.add(chunk);
        }

        this.device.setKeyList(keyList);
    }

    private void sendKeyCommand() {
        try {
            SecureRandom rand = new SecureRandom();
            final byte[] nonce = new byte[2];
            rand.nextBytes(nonce);
            device.nonce[0] = nonce[0];
            device.nonce[1] = nonce[1];
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            String publicKeyBase64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEkgsqWm5wFXXxM1tW82jZNBVZUdpPiEX8PnddcQTnSgzYF7l7uXabCNdGWYM6/+ebRsHMT+cb/8Cow4YaRkbvWg==";
            byte[] publicKeyBytes = decodeBase64(publicKeyBase64);
            X509EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(publicKeyBytes);
            ECPublicKey lockPublicKey = (ECPublicKey) keyFactory.generatePublic(encodedKeySpec);
            byte[] publicKeyEnc = this.crypto.initHandshake(lockPublicKey);
            byte[] keyDataFrame = new byte[publicKeyEnc.length + 9];
            keyDataFrame[0] = 0;
            keyDataFrame[1] = 1;
            keyDataFrame[2] = 2;
            keyDataFrame[3] = 0;
            keyDataFrame[4] = 1;
            keyDataFrame[5] = (byte) (this.command.hasCommunicationKey() ? this.command.getCommunicationKeyNumber() : '\u0000');
            keyDataFrame[6] = (byte) AuthVersion.VERSION_3.getVersion();
            System.arraycopy(publicKeyEnc, 0, keyDataFrame, 7, publicKeyEnc.length);
            int crc = LockDevice.crc16(this.lastCrc, keyDataFrame);
            keyDataFrame[keyDataFrame.length - 2] = HexUtils.lowByte(crc);
            keyDataFrame[keyDataFrame.length - 1] = HexUtils.highByte(crc);
            this.pendingFrame = keyDataFrame;
            this.setExpectedCrc(this.readTrailingCrc(keyDataFrame));
            this.lockController.writeData(this.pendingFrame);
        } catch (IllegalStateException | IOException | GeneralSecurityException e) {
            Log.i(TAG, "Crypto failure");
            this.connection.failAuthentication();
        }

    }

    private static byte[] decodeBase64(String stringToDecode) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Base64.getDecoder().decode(stringToDecode) : android.util.Base64.decode(stringToDecode, android.util.Base64.DEFAULT);
    }

    static byte[] createKeyChunk(byte[] key, int index, int count, int size) {
        Log.d(TAG, "createKeyChunkV3 size=" + size + " partIndex=" + index + " of " + count + " => start=" + index * 64);
        byte[] retVal = new byte[size + 4];
        retVal[0] = (byte) index;
        retVal[1] = (byte) count;
        System.arraycopy(key, index * 64, retVal, 2, size);
        int crc = LockDevice.crc16Range(0, retVal, 0, size + 2);
        retVal[retVal.length - 2] = HexUtils.lowByte(crc);
        retVal[retVal.length - 1] = HexUtils.highByte(crc);
        return retVal;
    }

}
