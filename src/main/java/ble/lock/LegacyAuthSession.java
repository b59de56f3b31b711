/*
 * Runs auth versions 1 and 2. Frames pass through unencrypted, and each step is checked with a
 * chained CRC-16. The auth frame's CRC is seeded with the device key id and then seeds the app's
 * 17-byte response. The response's trailing CRC seeds the session frame check, and that session
 * CRC becomes the key index. The command payload is then cut into indexed blocks written one at a
 * time, each write completion triggering the next.
 */
package ble.lock;

import android.util.Log;

import com.ixvobex.smartphone_key.AuthVersion;
import com.ixvobex.smartphone_key.OpenResult;
import com.ixvobex.smartphone_key.net.model.Command;
import com.ixvobex.smartphone_key.receiver.LockResult;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ble.LockController;
import ble.packet.AuthPacket;
import ble.packet.Packet;
import ble.packet.RawPacket;
import ble.packet.SessionPacket;
import ble.util.DelayedTaskScheduler;
import ble.util.HexUtils;

/**
 * Frame handling for auth versions 1 and 2: frames are not encrypted and the key is sent in
 * CRC-protected blocks of up to 16 bytes.
 */
public class LegacyAuthSession implements FrameCipher {
  private static final String TAG = "a.e";
  private final BleLockConnection connection;
  private final Command command;
  private final DelayedTaskScheduler scheduler;
  private final LockDevice device;
  private final LockController gattManager;
  /**
   * The response last written by sendKey; handleWrittenFrame compares completed writes against it.
   */
  private byte[] pendingFrame = null;
  /**
   * CRC verified in the auth frame; it seeds both the response CRC and the key frame CRC.
   */
  private int lastCrc;
  private int pendingCrc;
  /**
   * Position in the device's key list of the block currently being written.
   */
  private int blockIndex;
  /**
   * Trailing CRC of the sent response; it seeds the session frame check and is placed in the key
   * frame.
   */
  private int expectedCrc;
  private int keyIndex;

  public LegacyAuthSession(
      BleLockConnection connection,
      Command command,
      DelayedTaskScheduler scheduler,
      LockDevice device,
      LockController gattManager) {
    this.connection = connection;
    this.command = command;
    this.scheduler = scheduler;
    this.device = device;
    this.gattManager = gattManager;
    pendingCrc = device.getKeyId();
  }

  private int getPendingCrc() {
    return pendingCrc;
  }

  private int getExpectedCrc() {
    return expectedCrc;
  }

  public static int crc16Tail(byte[] array) {
    int size = array.length;
    // Little-endian read of the last two bytes: tail bytes 0x34, 0x12 give 0x1234. Arrays shorter
    // than two bytes throw.
    int result = HexUtils.toUnsignedInt(array[size - 1]) << 8;
    return result + HexUtils.toUnsignedInt(array[size - 2]);
  }

  private void failResponseError() {
    connection.failWithLockResult(LockResult.DEVICE_RESPONSE_ERROR);
  }

  private void onKeyTimeout() {
    Log.e(TAG, "timeout after transmitting key to terminal");
    connection.listener.onFailure(new OpenResult(LockResult.KEY_RESULT_ERROR));
    connection.forceDisconnect();
  }

  private void sendNextBlock() {
    sendBlock(blockIndex);
  }

  private static List<byte[]> splitIntoBlocks(byte[] data) {
    List<byte[]> result = new ArrayList<>();
    int len = data.length;

    // Ceiling division into 16-byte blocks. For 34 bytes: 3 blocks, with the highest-index block
    // holding 2 bytes.
    int blockCountCeiling = len / 16 + (len % 16 != 0 ? 1 : 0);
    int lastBlockSize = len % 16 != 0 ? len % 16 : 16;

    // Built from the highest index down, so list position 0 holds the last data chunk, and blocks
    // are written in that order; each block carries its own index byte.
    for (int i = blockCountCeiling - 1; i >= 0; --i) {
      int cursorSize = i == blockCountCeiling - 1 ? lastBlockSize : 16;
      result.add(blockWithIndex(data, i, cursorSize));
    }

    return result;
  }

  private void sendBlock(int index) {
    try {
      // The catch also absorbs a missing key list or an index past its end.
      gattManager.writeData(device.getKeyBlock(index));
    } catch (Exception e) {
      // write failures are ignored
    }
  }

  private void sendBlockDelayed() {
    sendBlock(blockIndex);
  }

  private void setExpectedCrc(int crc) {
    this.expectedCrc = crc;
  }

  private void setPendingCrc(int crc) {
    this.pendingCrc = crc;
  }

  private void setLastCrc(int crc) {
    lastCrc = crc;
  }

  private void setKeyIndex(int keyIndex) {
    this.keyIndex = keyIndex;
  }

  @Override
  public void handleSessionFrame(SessionPacket sessionPacket) {
    // Frames of other types are dropped without touching the timers.
    if (!sessionPacket.isFirstType()) {
      return;
    }

    scheduler.cancelPending();

    int expectedCrc = this.getExpectedCrc();
    int crc = sessionPacket.computeCrc(expectedCrc);

    if (!sessionPacket.checksumMatches(crc)) {
      connection.failWithLockResult(LockResult.INVALID_AUTHENTICATED_2_CRC);
      return;
    }

    setKeyIndex(crc); // the CRC value also serves as the key index
    device.setNonceFromFrame(sessionPacket);
    // lastCrc, the response CRC and the session CRC are all bound into the key frame's checksum.
    buildKeyBlocks(command.getPayload(), lastCrc, expectedCrc, crc);
    blockIndex = 0;

    // The first block goes out 100 ms later; handleWrittenFrame chains the rest.
    scheduler.schedule(this::sendBlockDelayed, 100, TimeUnit.MILLISECONDS);
  }

  @Override
  public void handleAuthFrame(AuthPacket authPacket) {
    scheduler.cancelPending();
    // Reset to the key id each time, so a repeated auth frame is checked against the same seed,
    // and any earlier response is forgotten.
    setPendingCrc(device.getKeyId());
    pendingFrame = null;

    int crc = authPacket.computeCrc(this.getPendingCrc());

    if (!authPacket.checksumMatches(crc)) {
      connection.failWithLockResult(LockResult.INVALID_AUTHENTICATED_1_CRC);
      return;
    }

    setLastCrc(crc); // the CRC seeds the checksums of the following frames
    // The response is written 20 ms later by sendKey.
    scheduler.schedule(this::sendKey, 20, TimeUnit.MILLISECONDS);
  }

  @Override
  public void handleWrittenFrame(RawPacket packet) {
    // Completion of the response arms a 600 ms DEVICE_RESPONSE_ERROR timeout, which the session
    // frame cancels. With 3 blocks, completions at indexes 0 and 1 schedule the next block 10 ms
    // later, and index 2 arms a 6 s wait for the status reply.
    if (packet.sameBytes(pendingFrame)) {
      this.scheduler.schedule(this::failResponseError, 600, TimeUnit.MILLISECONDS);
    } else if (this.device.getKeyCount() > 0
        && packet.sameBytes(this.device.getKeyBlock(blockIndex))) {
      if (blockIndex < this.device.getKeyCount() - 1) {
        blockIndex++;
        this.scheduler.schedule(this::sendNextBlock, 10, TimeUnit.MILLISECONDS);
      } else {
        this.scheduler.schedule(this::onKeyTimeout, 6000, TimeUnit.MILLISECONDS);
      }
    } else {
      Log.d(TAG, "Something is wrong");
    }
  }

  private void sendKey() {
    // Frame and tail CRC are stored before writing, so the write completion and the session check
    // can use them.
    this.pendingFrame = appResponse(this.device.nonce, this.lastCrc);
    this.setExpectedCrc(crc16Tail(pendingFrame));
    gattManager.writeData(pendingFrame);
  }

  /** The app response to the challenge: new nonce bytes 0-1, CRC chained from crcSeed. */
  public static byte[] appResponse(byte[] nonce, int crcSeed) {
    // Overwrites nonce bytes 0-1 in place, so the device's shared nonce carries them into the key
    // frame; bytes 2-3 come later from the session frame.
    SecureRandom secureRandom = new SecureRandom();
    byte[] randomBytes = new byte[2];
    secureRandom.nextBytes(randomBytes);

    nonce[0] = randomBytes[0];
    nonce[1] = randomBytes[1];

    // Bytes 0-12 are a fixed header with the version at 6, 13-14 the new nonce bytes, and 15-16
    // the CRC low byte then high byte.
    byte[] frame = new byte[17];
    frame[0] = 0;
    frame[1] = 1;
    frame[2] = 2;
    frame[3] = 0;
    frame[4] = 1;
    frame[5] = 0;
    frame[6] = (byte) AuthVersion.VERSION_2.getVersion();

    for (int n = 0; n < 6; n++) {
      frame[n + 7] = 1;
    }

    frame[13] = nonce[0];
    frame[14] = nonce[1];

    // crc16 skips byte 0 and runs over the rest of the frame, including the still-zero CRC slots.
    int crc = LockDevice.crc16(crcSeed, frame);
    frame[15] = HexUtils.lowByte(crc);
    frame[16] = HexUtils.highByte(crc);

    return frame;
  }

  public void buildKeyBlocks(byte[] payload, int crcSeed, int expectedCrc, int keyIndex) {

    // This frame only feeds the CRC. What is sent is that CRC, low byte first, followed by the
    // payload: a 30-byte payload gives 32 bytes and two full blocks of 17 bytes each.
    byte[] frame = new byte[payload.length + 9];
    frame[0] = 0;
    frame[1] = HexUtils.lowByte(expectedCrc);
    frame[2] = HexUtils.highByte(expectedCrc);
    System.arraycopy(device.getNonce(), 0, frame, 3, 4);
    frame[7] = HexUtils.lowByte(keyIndex);
    frame[8] = HexUtils.highByte(keyIndex);
    System.arraycopy(payload, 0, frame, 9, payload.length);

    int value = LockDevice.crc16(crcSeed, frame);
    byte[] data = new byte[payload.length + 2];
    data[0] = HexUtils.lowByte(value);
    data[1] = HexUtils.highByte(value);

    System.arraycopy(payload, 0, data, 2, payload.length);

    List<byte[]> keyBlockList = splitIntoBlocks(data);
    device.setKeyList(keyBlockList);
  }

  @Override
  public Packet decryptFrame(byte[] raw) {
    // No decryption for these versions; the raw bytes become the packet.
    return new Packet(raw);
  }

  private static byte[] blockWithIndex(byte[] data, int index, int size) {
    // Index 2 with size 2 copies data[32] and data[33] after a leading byte 2.
    byte[] array = new byte[size + 1];
    array[0] = (byte) index;
    System.arraycopy(data, index * 16, array, 1, size);
    return array;
  }
}
