/*
 * Opens a lock with a stored key by stepping through three received frames. The first is read as
 * an auth frame that selects the cipher, the second as a session frame passed to that cipher, and
 * the third as the status reply that reports open or failure. The state field tracks which frame
 * comes next, and forceDisconnect resets it. The opened flag decides whether disconnects are also
 * reported as OTHER_ERROR.
 */
package ble.lock;

import android.content.Context;
import android.util.Log;

import com.ixvobex.smartphone_key.OpenResult;
import com.ixvobex.smartphone_key.ble.model.BatteryStatus;
import com.ixvobex.smartphone_key.listeners.LockListener;
import com.ixvobex.smartphone_key.net.model.IxvobexKey;
import com.ixvobex.smartphone_key.receiver.LockResult;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import ble.packet.AuthPacket;
import ble.packet.Packet;
import ble.packet.SessionPacket;
import ble.packet.StatusPacket;

/**
 * Lock connection for handling locks using a key.
 */
public class KeyLockConnection extends BleLockConnection {
  private ConnectionState state = ConnectionState.NOT_CONNECTED;
  private boolean opened = false;

  private final IxvobexKey key;

  @Override
  protected boolean matchesDevice(LockDevice device) {
    // A lock matches when its decoded key id equals the key's lock name read as an integer, or
    // when its special area is in the key's list.
    return device.matchesKey(key.getLockName(), key.getSpecialAreas());
  }

  private void handleOpen(LockDevice device, StatusPacket statusPacket) {
    // Non-response frames are ignored and leave the session running. Every other path reports a
    // result, cancels timers and disconnects.
    if (!statusPacket.isResponse()) {
      Log.e(LOG_TAG, "handleOpen() invalid OpenDataFrame");
      return;
    }

    if (statusPacket.isSizeValid()) {
      int protocol = statusPacket.getProtocolVersion();
      BatteryStatus batteryStatus = statusPacket.getBatteryStatus();

      String lock = device.getName();
      OpenResult result;

      if (statusPacket.isSuccess()) {
        Log.d(LOG_TAG, "LOCK IS OPEN!!!");
        opened = true;
        result = new OpenResult(LockResult.DOORS_OPEN_SUCCESS, protocol, batteryStatus, lock);
        listener.onLockOpened(result);
      } else {
        Log.d(LOG_TAG, "Open door failed");
        LockResult lockResult = statusPacket.getLockResult();
        result = new OpenResult(lockResult, protocol, batteryStatus, lock);
        listener.onFailure(result);
      }
    } else {
      Log.d(LOG_TAG, "Key is invalid");
      listener.onFailure(new OpenResult(LockResult.INVALID_KEY_RESPONSE_LENGTH));
    }
    // Cancelled before forceDisconnect, so no pending stage timeout reports another failure.
    cancelTasks();
    forceDisconnect();
  }

  @Override
  protected void onPreparedAction(LockDevice device, Packet packet)
      throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
          NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
          NoSuchPaddingException {
    // State advances before each frame is handled, so an exception from a handler still leaves the
    // next frame treated as the following step.
    switch (state) {
      case NOT_CONNECTED:
        state = ConnectionState.AUTHENTICATE;
        AuthPacket authPacket = new AuthPacket(packet);
        handleAuthVersion(authPacket, key);
        break;
      case AUTHENTICATE:
        state = ConnectionState.OPEN;
        SessionPacket sessionPacket = new SessionPacket(packet);
        device.getFrameCipher().handleSessionFrame(sessionPacket);
        break;
      case OPEN:
        StatusPacket statusPacket = new StatusPacket(packet);
        handleOpen(device, statusPacket);
        break;
      default:
    }
  }

  public KeyLockConnection(
      Context context, IxvobexKey key, LockListener listener, boolean connectAfterPrepared) {
    super(context, connectAfterPrepared, listener);
    this.key = key;
  }

  @Override
  public void onDisconnected() {
    super.onDisconnected();
    // After a successful open, a later disconnect is not reported as a failure.
    if (!opened) {
      listener.onFailure(new OpenResult(LockResult.OTHER_ERROR));
    }
  }

  @Override
  void forceDisconnect() {
    // Reset before the base disconnect, so a fresh attempt again starts by reading an auth frame.
    state = ConnectionState.NOT_CONNECTED;
    super.forceDisconnect();
    if (!opened) {
      listener.onFailure(new OpenResult(LockResult.OTHER_ERROR));
    }
  }

  enum ConnectionState {
    NOT_CONNECTED,
    CONNECT,
    CHECK_BYTE,
    AUTHENTICATE,
    OPEN
  }
}
