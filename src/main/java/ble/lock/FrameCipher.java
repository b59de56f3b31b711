/*
 * Implemented once per authentication version and stored on the LockDevice by handleAuthVersion.
 * decryptFrame turns received bytes into a Packet. handleAuthFrame and handleSessionFrame handle
 * the first two protocol frames. handleWrittenFrame is told of each frame the GATT layer finished
 * writing, so the implementation can send the next one.
 */
package ble.lock;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import ble.packet.AuthPacket;
import ble.packet.Packet;
import ble.packet.RawPacket;
import ble.packet.SessionPacket;

/**
 * Builds outgoing frames and decodes incoming frames for one authentication version.
 */
public interface FrameCipher {
  Packet decryptFrame(byte[] raw) throws BadPaddingException, IllegalBlockSizeException;

  void handleAuthFrame(AuthPacket packet);

  void handleSessionFrame(SessionPacket sessionPacket) throws UnsupportedEncodingException,
      InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

  void handleWrittenFrame(RawPacket rawPacket);
}
