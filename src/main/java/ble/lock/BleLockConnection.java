/*
 * Drives one attempt to reach and talk to a lock over Bluetooth Low Energy. The constructor finds
 * the adapter and builds a scanner. start() turns Bluetooth on if needed and begins a timed scan,
 * and the first matching device in range is connected over GATT. Received frames are decoded and
 * handed to the subclass through onPreparedAction. Each stage has a timeout on one shared
 * DelayedTaskScheduler: scan 10 s, connect 10 s, service discovery 4 s with one retry,
 * notifications 500 ms and prepared action 2 s. Failures reach the LockListener as an OpenResult
 * carrying a LockResult.
 */
package ble.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.ixvobex.smartphone_key.AuthVersion;
import com.ixvobex.smartphone_key.OpenResult;
import com.ixvobex.smartphone_key.listeners.LockListener;
import com.ixvobex.smartphone_key.listeners.LockListenerV2;
import com.ixvobex.smartphone_key.net.model.Command;
import com.ixvobex.smartphone_key.receiver.LockResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import ble.BleListener;
import ble.LockController;
import ble.packet.AuthPacket;
import ble.packet.Packet;
import ble.packet.RawPacket;
import ble.scan.BaseScanner;
import ble.scan.ScanListener;
import ble.scan.ScannedDevice;
import ble.scan.ScannerFactory;
import ble.util.DelayedTaskScheduler;

/** Base class handling scanning, connecting and frame exchange for {@link KeyLockConnection}. */
abstract class BleLockConnection implements BleListener {
  protected static final String LOG_TAG = KeyLockConnection.class.getName();
  /**
   * Created with this object as its BleListener, so connection, discovery, write and data
   * callbacks arrive at the methods below.
   */
  private final LockController gattManager = LockController.create(this);
  /**
   * Holds the current stage timeout. Most transitions call cancelPending before scheduling the
   * next task, and the same scheduler is passed to the auth session objects, so their timers and
   * these share one queue.
   */
  private final DelayedTaskScheduler scheduler = new DelayedTaskScheduler();
  protected Context context;
  private BaseScanner scanner;
  private BluetoothAdapter bluetoothAdapter;

  /**
   * Extra connect attempts allowed after a service-discovery timeout; start() resets it to 1.
   */
  private int retriesLeft = 1;

  private LockDevice device;
  /**
   * Set by onReady when services are found; cleared by performPreparedAction and disconnectGatt.
   */
  private boolean prepared = false;
  private boolean receiverRegistered = false;
  /**
   * Recorded in start(). If Bluetooth was off and this code enabled it, disableAdapterIfNeeded
   * turns it off again on a forced disconnect.
   */
  private boolean wasBluetoothEnabled;
  /**
   * Set by startScanTimer; onDeviceFound measures elapsed scan time from it for the range test.
   */
  private long scanStartTime = 0;
  /**
   * When true, onReady only cancels the discovery timeout and waits for performPreparedAction;
   * when false, it goes straight on to enable notifications.
   */
  private boolean connectAfterPrepared;

  LockListener listener;

  /**
   * When no adapter exists, initBluetoothAdapter has already reported BLUETOOTH_NOT_AVAILABLE and
   * no scanner is built, so scanner stays null.
   */
  BleLockConnection(Context context, boolean connectAfterPrepared, LockListener listener) {
    this.context = context;
    this.connectAfterPrepared = connectAfterPrepared;
    this.listener = listener;

    initBluetoothAdapter();
    if (bluetoothAdapter != null) {
      startScanner();
    }
  }

  /**
   * Worked example: at 0 ms the limit is 40, and after 1500 ms it is 40 + 1.5 * 40 = 100. A lock
   * with path loss 70 is therefore rejected at first but accepted once the scan has run past 750
   * ms.
   */
  private boolean isInRange(LockDevice device, long timeMillis) {
    // the accepted threshold grows by 40 for every second of scanning
    return device.getPathLoss()
        < (40 + ((double) timeMillis / 1000 * 40));
  }

  private void initBluetoothAdapter() {
    // Falls back to a null adapter when the system has no BluetoothManager. The listener is used
    // here, so it must already be assigned, as the constructor does.
    BluetoothManager bluetoothManager =
        (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();

    if (bluetoothAdapter == null) {
      listener.onFailure(new OpenResult(LockResult.BLUETOOTH_NOT_AVAILABLE));
    }
  }

  private void startScanner() {
    ScanListener scanListener =
        new ScanListener() {
          @Override
          public void onScanError(int errorCode) {
            Log.d(LOG_TAG, "Scan Error with errorCode " + errorCode);
            // Scan errors are reported to the listener as BLE_CONNECTION_TIMEOUT rather than as a
            // scan-specific result.
            BleLockConnection.this.listener.onFailure(new OpenResult(LockResult.BLE_CONNECTION_TIMEOUT));
          }

          @Override
          public void onDeviceFound(ScannedDevice device) {
            BluetoothDevice bluetoothDevice = device.getDevice();
            long timeMillis = System.currentTimeMillis() - scanStartTime;

            String name = device.getName();

            // LockDevice throws IllegalArgumentException for names it cannot decode. That is
            // caught below, so such devices are skipped and scanning goes on.
            try {
              LockDevice lockDevice =
                  new LockDevice(bluetoothDevice, name, device.getRssi(), device.getPathLoss());

              // Only a device that both matches the key and passes the range check is taken.
              // connect() inside onDeviceDiscovered has already stopped the scan, and it is
              // stopped here again.
              if (matchesDevice(lockDevice)) {
                if (isInRange(lockDevice, timeMillis)) {
                  onDeviceDiscovered(lockDevice);
                  scanner.stopScan();
                }
              }
            } catch (IllegalArgumentException e) {
              Log.e(LOG_TAG, "Found Bluetooth device is not a compatible IxvobexLockDevice", e);
            }
          }
        };
    scanner = ScannerFactory.createScanner(bluetoothAdapter, scanListener);
  }

  /**
   * Fires 10 s after startScanTimer unless connect() cancels it first.
   */
  private void onScanTimeout() {
    Log.d(LOG_TAG, "Scan timeout");
    scanner.stopScan();
    listener.onFailure(new OpenResult(LockResult.SCAN_TIMEOUT));
  }

  @Override
  public void onWriteFailed() {
    Log.d(LOG_TAG, "Write Characteristic error");
  }

  private void onDeviceDiscovered(LockDevice device) {
    // The connection is started before the listener hears that a device was found.
    connect(device);
    listener.onDeviceFound();
  }

  @Override
  public void onReady() {
    // Reached after service discovery, either from the first connect or from the re-discovery that
    // performPreparedAction starts.
    Log.d(LOG_TAG, "onServicesDiscovered()");
    prepared = true;
    if (!connectAfterPrepared) {
      gattManager.scheduleNotificationEnable();
    } else {
      // do nothing only cancel timeout when service was discovered
      scheduler.cancelPending();
      Log.d(LOG_TAG, "onServicesDiscovered() WE ARE PREPRARED");
    }
  }

  @Override
  public void onConnected() {
    // Replaces the 10 s connect timeout with a 4 s service-discovery timeout. onReady cancels that
    // timeout when connectAfterPrepared is true.
    scheduler.cancelPending();
    scheduler.schedule(this::onDiscoverRetry, 4000, TimeUnit.MILLISECONDS);
    scanner.stopScan();
  }

  protected void failAuthentication() {
    // Pending timeouts are cancelled first, so no stage timeout reports a second failure after
    // AUTHORIZATION_FAILED.
    scheduler.cancelPending();
    Log.i(LOG_TAG, "Error auth failed. Disconnecting.");
    listener.onFailure(new OpenResult(LockResult.AUTHORIZATION_FAILED));
    forceDisconnect();
  }

  @Override
  public void onServicesNotFound() {
    failWithLockResult(LockResult.DISCOVER_SERVICES_ERROR);
  }

  /**
   * Starts the timeout for enabling notifications for the device (subscribing to data).
   */
  @Override
  public void onNotificationStarting() {
    // onDataReceived cancels this timeout when the first frame arrives; otherwise
    // onNotificationTimeout fails the attempt.
    scheduler.schedule(this::onNotificationTimeout, 500, TimeUnit.MILLISECONDS);
  }

  private void connect(LockDevice device) {
    // The device is kept so onDiscoverRetry can reconnect to it. The scan timeout is cleared and a
    // 10 s connect timeout is armed, which onConnected replaces.
    this.device = device;
    scanner.stopScan();
    scheduler.cancelPending();
    gattManager.connect(context, this.device.getBluetoothDevice());
    scheduler.schedule(this::onConnectError, 10000, TimeUnit.MILLISECONDS);
  }

  private void onConnectError() {
    Log.d(LOG_TAG, "Error connect");
    listener.onFailure(new OpenResult(LockResult.BLE_CONNECTION_TIMEOUT));
    disconnectGatt();
  }

  private void onDiscoverRetry() {
    // With retriesLeft at 1, the first timeout closes GATT and reconnects to the same device; the
    // second reports DISCOVER_SERVICES_ERROR.
    if (retriesLeft > 0) {
      Log.d(
          LOG_TAG, "Error discovering services (Timeout in onConnect after 4000ms) - retrying ");
      retriesLeft--;
      gattManager.close();
      connect(device);
    } else {
      Log.d(LOG_TAG, "Error discovering services (Timeout in onConnect after 4000ms)");
      failWithResult(new OpenResult(LockResult.DISCOVER_SERVICES_ERROR));
    }
  }

  @Override
  public void onDisconnected() {
    // Clears any stage timeout before closing GATT, so a disconnect is not followed by a timeout
    // failure.
    scheduler.cancelPending();
    disconnectGatt();
  }

  private void onNotificationTimeout() {
    Log.d(LOG_TAG, "Timeout Error while enabling notification");
    listener.onFailure(new OpenResult(LockResult.ENABLE_NOTIFICATION_TIMEOUT));
    disconnectGatt();
  }

  private void failWithResult(OpenResult openResult) {
    // Closes GATT directly and clears the device reference, without the delayed disconnect or
    // adapter restore that forceDisconnect performs.
    gattManager.close();
    device = null;
    listener.onFailure(openResult);
  }

  void failWithLockResult(LockResult lockResult) {
    Log.d(LOG_TAG, "Error device response");
    // The listener is told first, then forceDisconnect runs. In KeyLockConnection that can add an
    // OTHER_ERROR report when the lock was not opened.
    listener.onFailure(new OpenResult(lockResult));
    forceDisconnect();
  }

  public void setConnectAfterPrepared(boolean connectAfterPrepared) {
    this.connectAfterPrepared = connectAfterPrepared;
  }

  /**
   * Handles a valid frame received from the lock.
   *
   * @param device the connected lock
   * @param packet the received frame
   */
  protected abstract void onPreparedAction(
      LockDevice device, Packet packet)
      throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
          NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
          NoSuchPaddingException;

  /**
   * Determines whether a device is compatible with the device attempting to be opened
   *
   * @param device
   * @return whether devices match
   */
  protected abstract boolean matchesDevice(LockDevice device);

  private void onPreparedActionTimeout() {
    // Fires when services are not rediscovered within 2 s of performPreparedAction.
    Log.d(LOG_TAG, "Error discovering services (Timeout in performPreparedAction)");
    failWithResult(new OpenResult(LockResult.DISCOVER_SERVICES_ERROR));
  }

  void forceDisconnect() {
    Log.d(LOG_TAG, "Force disconnectFromBleDevice");

    try {
      // GATT is closed now and again 200 ms later through disconnectGatt, which also clears
      // prepared. Exceptions are logged, not thrown.
      scheduler.schedule(this::disconnectGatt, 200, TimeUnit.MILLISECONDS);
      gattManager.close();
      disableAdapterIfNeeded();

    } catch (Exception e) {
      Log.e(LOG_TAG, "Error disconnecting from BLE device", e);
    }
  }

  private void disableAdapterIfNeeded() {
    // Turns Bluetooth off only if it was off when start() ran, returning the adapter to its
    // earlier state.
    if (!wasBluetoothEnabled) {
      bluetoothAdapter.disable();
    }
  }

  private void disconnectGatt() {
    Log.d(LOG_TAG, "call disconnect Gatt");
    prepared = false;
    gattManager.close();
  }

  /**
   * @return True if a supported Bluetooth Adapter was found on the user's device, false otherwise.
   */
  public boolean hasBluetoothAdapter() {
    return bluetoothAdapter != null;
  }

  public boolean isPrepared() {
    return prepared;
  }

  public void performPreparedAction() {
    Log.d(LOG_TAG, "performPreparedAction");
    // When not yet prepared, this only clears connectAfterPrepared, so the coming onReady proceeds
    // straight to notifications. Otherwise both flags are cleared and services are discovered
    // again under a 2 s timeout, whose onReady then enables notifications.
    if (!prepared) {
      Log.d(LOG_TAG, "performPreparedAction - not prepared yet");
      connectAfterPrepared = false;
      return;
    }
    prepared = false;
    connectAfterPrepared = false;
    scheduler.schedule(this::onPreparedActionTimeout, 2000, TimeUnit.MILLISECONDS);
    gattManager.discoverServices();
  }

  public void stop() {
    // Only unregisters the adapter state receiver; the connection and scheduled tasks are left as
    // they are.
    if (receiverRegistered) {
      context.unregisterReceiver(stateReceiver);
      receiverRegistered = false;
    }
  }

  public void start() {
    // If Bluetooth is already on, scanning starts now. Otherwise enable() is requested and
    // stateReceiver starts the scan on STATE_ON.
    retriesLeft = 1;

    if (bluetoothAdapter != null) {
      wasBluetoothEnabled = bluetoothAdapter.isEnabled();
      IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
      context.registerReceiver(stateReceiver, filter);
      receiverRegistered = true;

      if (wasBluetoothEnabled) {
        startScanTimer();
      } else {
        bluetoothAdapter.enable();
      }
    } else {
      Log.e(LOG_TAG, "Can not start scan - no bluetooth adapter");
      listener.onFailure(new OpenResult(LockResult.BLUETOOTH_NOT_AVAILABLE));
    }
  }

  private void startScanTimer() {
    // The timeout is armed before scanning begins, and scanStartTime is taken just before
    // startScan.
    scheduler.schedule(this::onScanTimeout, 10000, TimeUnit.MILLISECONDS);
    scanStartTime = System.currentTimeMillis();
    scanner.startScan();
  }

  /**
   * Registered by start(). STATE_ON starts the scan and STATE_OFF reports BLUETOOTH_DISABLED;
   * intermediate states are ignored.
   */
  private final BroadcastReceiver stateReceiver =
      new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
          final String action = intent.getAction();

          if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            Log.d(LOG_TAG, "Bluetooth action state changed");
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            if (state == BluetoothAdapter.STATE_ON) {
              startScanTimer();
            } else if (state == BluetoothAdapter.STATE_OFF) {
              listener.onFailure(new OpenResult(LockResult.BLUETOOTH_DISABLED));
            }
          }
        }
      };

  void cancelTasks() {
    scheduler.cancelPending();
  }

  void handleAuthVersion(AuthPacket packet, Command command) {
    // Auth frames not in extended format are ignored, leaving the device without a cipher.
    if (!packet.isExtendedFormat()) {
      return;
    }
    AuthVersion authVersion = packet.getAuthVersion();
    Log.d(LOG_TAG, "Auth version: " + authVersion.name());
    FrameCipher frameCipher;
    // Version 3 gets an AuthSession and versions 1 and 2 a LegacyAuthSession. Any other version
    // asks a LockListenerV2 listener to update and fails authentication before any cipher is
    // stored.
    switch (authVersion) {
      case VERSION_3:
        frameCipher = new AuthSession(this, command, scheduler, device, gattManager);
        break;
      case VERSION_1:
      case VERSION_2:
        frameCipher =
            new LegacyAuthSession(this, command, scheduler, device, gattManager);
        break;
      default:
        Log.v(LOG_TAG, "Auth failed for authVersion");
        if (listener instanceof LockListenerV2) {
          ((LockListenerV2) listener).onUpdateRequired();
        }
        failAuthentication();
        return;
    }
    // The cipher is stored on the device before the auth frame is handed to it, so later writes
    // and received frames reach the same cipher.
    device.setAuthVersion(authVersion, frameCipher);
    device.getFrameCipher().handleAuthFrame(packet);
  }

  @Override
  public void onWriteComplete(RawPacket frame) {
    // Requires a cipher to be set already; write completions drive the cipher's frame-by-frame
    // sending.
    device.getFrameCipher().handleWrittenFrame(frame);
  }

  @Override
  public void onDataReceived(byte[] data) {
    Packet packet;
    // Any incoming data clears pending timeouts, including the notification timeout and the
    // cipher's own timers, because they share this scheduler.
    scheduler.cancelPending();

    try {
      FrameCipher frameCipher = device.getFrameCipher();
      // Before an auth version is known there is no cipher, so the raw bytes become the packet.
      if (frameCipher == null) {
        packet = new Packet(data);
      } else {
        packet = frameCipher.decryptFrame(data);
      }
    } catch (GeneralSecurityException e) {
      Log.e(LOG_TAG, "Unable to decrypt data frame", e);
      forceDisconnect();
      return;
    }

    // Empty frames are dropped, an acknowledge frame ends the session, and marked frames count as
    // failed authentication; only the remaining frames reach onPreparedAction.
    if (!packet.hasData()) {
      // ignore this response packet
      Log.i(LOG_TAG, "Ignoring incorrect data frame");
      return;
    } else if (packet.isAcknowledge()) {
      Log.v(LOG_TAG, "disconnect requested by terminal");
      forceDisconnect();
      return;
    } else if (packet.hasMarker()) {
      Log.v(LOG_TAG, "invalid card data");
      failAuthentication();
      return;
    }
    try {
      // Crypto and IO errors from the subclass are both reported as failed authentication.
      onPreparedAction(device, packet);
    } catch (GeneralSecurityException e) {
      Log.i(LOG_TAG, "Crypto failure during handleReceivedFrame()");
      failAuthentication();
    } catch (IOException e) {
      Log.i(LOG_TAG, "Crypto related IO failure during handleReceivedFrame()");
      failAuthentication();
    }
  }

}
