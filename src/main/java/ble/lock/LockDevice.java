/*
 * Wraps a scanned Bluetooth device whose advertised name decodes from Base64 to a key id (first
 * two bytes) and a special area (third byte), which matchesKey compares with a key. It also holds
 * per-session state filled in by the auth code: the FrameCipher and auth version, the 4-byte nonce
 * shared by the response and key frames, and the list of key blocks to send. The CRC-16 routine
 * used by the legacy handshake lives here too.
 */
package ble.lock;

import android.bluetooth.BluetoothDevice;
import android.util.Base64;
import android.util.Log;

import com.ixvobex.smartphone_key.AuthVersion;

import java.util.List;

import ble.packet.SessionPacket;
import ble.util.HexUtils;

/** A lock found while scanning, together with its session state. */
public class LockDevice {
  private static final String TAG = "a.b";

  static int crc16(int startValue, byte[] array) {
    return crc16Range(startValue, array, 0, array.length);
  }

  /** 16-bit CRC (polynomial 0x8408) over the range, skipping its first byte. */
  public static int crc16Range(int crc, byte[] array, int offset, int length) {
    // Starting at 1 keeps array[offset] out of the CRC. Each bit shifts right and is XORed with
    // 0x8408 when the dropped bit was set; the result is inverted and masked to 16 bits.
    for (int i = 1; i < length; i++) {
      int v = HexUtils.toUnsignedInt(array[i + offset]);
      crc ^= v;
      for (int j = 0; j < 8; j++) {
        boolean flag = (crc & 0x1) == 0x1;
        int tmp = crc >> 1;
        if (flag) {
          tmp ^= 0x8408;
        }
        crc = tmp;
      }
    }
    return (crc ^ 0xffff) & 0xffff;
  }

  /**
   * Bytes 0-1 are written by appResponse and 2-3 by setNonceFromFrame. It is package-private so
   * LegacyAuthSession writes it directly.
   */
  final byte[] nonce = new byte[4];
  private final BluetoothDevice bluetoothDevice;
  private final int rssi;
  private final int pathLoss;
  private FrameCipher frameCipher;
  private AuthVersion authVersion = AuthVersion.INVALID;
  private int keyId;
  private int specialArea;
  private List<byte[]> keyList;

  public static int keyIdFromBytes(byte[] bytes) {
    // Big-endian: bytes 0x01, 0x02 give 258. Fewer than two bytes give 0.
    if (bytes.length < 2) {
      return 0;
    }

    return (HexUtils.toUnsignedInt(bytes[0]) << 8) + HexUtils.toUnsignedInt(bytes[1]);
  }

  public static int specialAreaFromBytes(byte[] bytes) {
    // Fewer than three bytes throw ArrayIndexOutOfBoundsException, which the constructor turns
    // into IllegalArgumentException.
    return HexUtils.toUnsignedInt(bytes[2]);
  }

  public String getName() {
    // Shows the key id when there is no special area, otherwise the labelled area number.
    return this.specialArea == 0 ? String.valueOf(keyId) : "Special: " + specialArea;
  }

  BluetoothDevice getBluetoothDevice() {
    return bluetoothDevice;
  }

  public int getRssi() {
    return rssi;
  }

  public int getPathLoss() {
    return pathLoss;
  }

  void setNonceFromFrame(SessionPacket sessionPacket) {
    nonce[2] = sessionPacket.getFirstNonceByte();
    nonce[3] = sessionPacket.getSecondNonceByte();
  }

  void setAuthVersion(AuthVersion authVersion, FrameCipher frameCipher) {
    this.authVersion = authVersion;
    this.frameCipher = frameCipher;
  }

  void setKeyList(List<byte[]> keyList) {
    this.keyList = keyList;
  }

  boolean matchesKey(String keyName, List<Integer> specialAreas) {
    if (keyName == null) {
      return false;
    }

    try {
      // With keyName "258", a device with key id 258 matches. Otherwise membership of the special
      // area decides. Non-numeric names are logged and match nothing.
      if (Integer.parseInt(keyName) == keyId) {
        return true;
      } else {
        if (specialAreas.contains(specialArea)) {
          return true;
        }
      }
    } catch (NumberFormatException e) {
      Log.e(TAG, "Invalid keyName: " + keyName);
    }

    return false;
  }

  public byte[] getKeyBlock(int blockIndex) {
    // Requires setKeyList to have run.
    return keyList.get(blockIndex);
  }

  /**
   * Creates a lock device from a scanned Bluetooth device.
   *
   * @param bluetoothDevice
   * @param name Device name in Base64
   * @param rssi
   * @param pathLoss
   */
  public LockDevice(BluetoothDevice bluetoothDevice, String name, int rssi, int pathLoss) {
    this.bluetoothDevice = bluetoothDevice;
    this.rssi = rssi;
    this.pathLoss = pathLoss;
    Log.d(TAG, "Init device with name: " + name);
    try {
      // These devices keep keyId and specialArea at 0.
      if (name.matches("COM ([0-9A-FxX]*)")) {
        // Special COM devices have no Base64 name
        return;
      }
      // A decode that yields too few bytes fails in specialAreaFromBytes and is rethrown as
      // IllegalArgumentException, which the scan listener catches to skip the device.
      byte[] data = Base64.decode(name.getBytes(), Base64.DEFAULT);
      this.keyId = keyIdFromBytes(data);
      this.specialArea = specialAreaFromBytes(data);
    } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
      Log.e(TAG, "Illegal base64 deviceName: " + name);
      throw new IllegalArgumentException("Illegal base64: " + name, e);
    }
  }

  public int getKeyId() {
    return keyId;
  }

  public int getKeyCount() {
    // Requires setKeyList to have run.
    return keyList.size();
  }

  FrameCipher getFrameCipher() {
    return frameCipher;
  }

  public byte[] getNonce() {
    return nonce;
  }
}
