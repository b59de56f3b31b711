/*
 * Bound Android service that runs one unlock attempt at a time through a KeyLockConnection built
 * for the key in the start intent. Clients bind, get the service from LocalBinder and call
 * startUnlock. The connection reports back through lockListener, which broadcasts the first
 * success or failure locally and then stops the service. In prepare-only mode the connection halts
 * once prepared, and the unlock finishes later through performPreparedUnlock or by clearing
 * prepareOnly.
 */
package com.ixvobex.smartphone_key.service;

import ble.lock.KeyLockConnection;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvobex.smartphone_key.OpenResult;
import com.ixvobex.smartphone_key.listeners.LockListener;
import com.ixvobex.smartphone_key.net.model.IxvobexKey;
import com.ixvobex.smartphone_key.receiver.LockResult;

import lock.receiver.LockResultReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The service to control unlocking process
 */
public final class OpenLockService extends Service {

	private static final String TAG = OpenLockService.class.getSimpleName();

	private KeyLockConnection scanner;
	public LocalBinder binder;

	/**
	 * The key used to activate lock
	 */
	private IxvobexKey key;
	private boolean prepareOnly = false;
	/**
	 * Reset at the start of each attempt and set by the first outcome, so a later callback for the
	 * same attempt is ignored.
	 */
	private boolean resultSent  = false;
	private boolean unlocking   = false;
	/**
	 * Holds the start timestamp until logOpeningTime overwrites it with the elapsed time.
	 */
	private long    startTime   = 0;

	public class LocalBinder extends Binder {

		public OpenLockService getService() {
			return OpenLockService.this;
		}
	}

	private final LockListener lockListener = new LockListener() {

		@Override
		public void onFailure(final OpenResult result) {
			Log.d(TAG, "onFailure() isResultSend=" + resultSent);
			if (!resultSent) {
				resultSent = true;
				unlocking = false;
				sendResult(result);
			}
		}

		@Override
		public void onLockOpened(final OpenResult result) {
			Log.d(TAG, "onLockOpened() isResultSend=" + resultSent);
			if (!resultSent) {
				resultSent = true;
				unlocking = false;
				sendResult(result);
				logOpeningTime();
			}
		}

		@Override
		public void onDeviceFound() {
			Log.d(TAG, "onDeviceFound");
			// A found device is a progress event: it neither sets resultSent nor stops anything,
			// so it can be broadcast repeatedly.
			Intent intent = LockResultReceiver.createResultIntent(LockResult.DEVICE_FOUND);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		}
	};

	@Override
	public IBinder onBind(final Intent intent) {
		Log.d(TAG, "onBind()");
		if (null == binder) {
			binder = new LocalBinder();
		} else {
			Log.w(TAG, "Service already bound");
		}
		return binder;
	}

	public void startUnlock(final Intent intent) {
		Log.d(TAG, "performUnlock");
		if (null == intent) {
			Log.e(TAG, "performUnlock - null intent");
			return;
		}
		if (isUnlocking()) {
			Log.w(TAG, "performUnlock - already in progress");
			return;
		}
		// Both flags are set before the connection starts, so a second startUnlock during this
		// attempt returns early.
		unlocking = true;
		resultSent = false;
		key = intent.getParcelableExtra("ixvobex_key");
		prepareOnly = intent.getBooleanExtra("prepare_only", false);
		// Create a new scanner for this key
		scanner = new KeyLockConnection(this, key, lockListener, prepareOnly);
		if (scanner.hasBluetoothAdapter()) {
			Log.d(TAG, "Start device scanner");
			
			// Make sure the service lives
			startService(intent);
			// Begin process
			startTime = System.currentTimeMillis();
			scanner.start();
		} else {
			Log.e(TAG, "Device scanner not initialized - bluetooth is not available");
		}
	}

	private void sendResult(final OpenResult result) {
		// Stops the connection before broadcasting; stopSelf then ends the started state that
		// startUnlock set up.
		resetUnlock();
		Intent intent = LockResultReceiver.createDetailedResultIntent(result.getResult(),
			result.getBatteryLevel(), result.getBatteryStatus(), result.getRoomNumber());
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		stopSelf(); // destroys service
	}

	public void performPreparedUnlock() {
		Log.d(TAG, "performPreparedUnlock()");
		// Requires that startUnlock has already created the scanner; otherwise this throws
		// NullPointerException.
		scanner.performPreparedAction();
	}

	public boolean isPrepareOnly() {
		return prepareOnly;
	}

	public void setPrepareOnly(boolean prepareOnly) {
		this.prepareOnly = prepareOnly;
		if (scanner != null) {
			scanner.setConnectAfterPrepared(prepareOnly);
		}
		// Clearing prepare-only on a connection that is already prepared completes the unlock at
		// once; for example, setPrepareOnly(false) after preparation calls performPreparedUnlock.
		if (!prepareOnly && isScannerReady()) {
			performPreparedUnlock();
		}
	}

	public boolean isScannerReady() {
		return scanner != null && scanner.isPrepared();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		resetUnlock();
	}

	public boolean isUnlocking() {
		return unlocking;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		resetUnlock();
		// Returning true makes the system call onRebind when a client binds again, and onRebind
		// creates a fresh binder.
		return true;
	}

	@Override
	public void onRebind(final Intent intent) {
		Log.d(TAG, "onRebind()");
		super.onRebind(intent);
		binder = new LocalBinder();
	}

	public boolean isSameKey(IxvobexKey key) {
		boolean result = false;
		try {
			// Compares with IxvobexKey.equals, and any exception it throws counts as a different
			// key.
			result = this.key != null && this.key.equals(key);
		}
		catch (Exception e) {
			Log.e(TAG, "Can not compare keys", e);
			return false;
		}
		Log.d(TAG, "isSameKey() = " + result);
		return result;
	}

	private void resetUnlock() {
		unlocking = false;
		if (scanner != null) {
			scanner.stop();
		}
	}

	private void logOpeningTime() {
		// The elapsed milliseconds are formatted as minutes, seconds and milliseconds through a
		// Date, and are logged only when DEBUG is loggable for the tag.
		this.startTime = System.currentTimeMillis() - this.startTime;
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Opening time: " + new SimpleDateFormat("mm:ss:SSS").format(new Date(startTime)));
		}
	}
}
