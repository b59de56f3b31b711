/*
 * Drives opening a lock from an activity. It checks the location permission, binds to
 * OpenLockService with the key and a prepare-only flag as intent extras, and registers a local
 * broadcast receiver that turns results into LockListener calls. openLock and prepareOpenLock use
 * the service's state to choose between a new bind, reusing a prepared scan, or refusing with
 * OPEN_IN_PROGRESS. Once connected, the service receives the intent through startUnlock, and the
 * Application gets lifecycle callbacks that reset the manager when one of this app's activities is
 * destroyed. reset unbinds and stops the service and drops the receiver, and each new bind is
 * preceded by a reset.
 */
package com.ixvobex.smartphone_key;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvobex.smartphone_key.listeners.LockListener;
import com.ixvobex.smartphone_key.net.model.IxvobexKey;
import com.ixvobex.smartphone_key.receiver.LockResult;
import com.ixvobex.smartphone_key.service.OpenLockService;

import lifecycle.ActivityLifecycleAdapter;

import lock.receiver.LockResultReceiver;

import io.reactivex.Observable;

import java.util.Date;

public final class LockManager {

    private static final String TAG = LockManager.class.getCanonicalName();

    private final String permission;

    private final AppCompatActivity activity;
    /**
     * Set in onServiceConnected and cleared on disconnect or unbind. While it is null, openLock
     * always goes on to askForPermissions.
     */
    private OpenLockService openLockService;
    /**
     * Belongs to the current request only. registerReceiver replaces it and unregisterReceiver
     * sets it back to null.
     */
    private LockResultReceiver receiver;

    /**
     * Each launch result is forwarded to whatever onPermissionGranted holds when the result
     * arrives.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher;

    /**
     * Registered on the service's Application once the service connects, and removed again on
     * disconnect or unbind.
     */
    private final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks =
        new ActivityLifecycleAdapter() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                // The parameter shadows the manager's activity field, so the check looks at the
                // destroyed activity. A class named a.b.MainActivity in package a.b passes and
                // triggers a reset, while an activity from another package does not.
                Log.d(TAG, "On Activity Destroyed");
                // Lifecycle callbacks are called even on 3rd party activities,
                // so call reset only when our activity is destroyed
                if (activity.getClass().getName().contains(activity.getPackageName()))
                    reset();
            }
        };

    /**
     * This starts as a connection with no intent, so unbindService always has a connection object.
     * bindService replaces it for each request, and unbindService puts a connection with no intent
     * back.
     */
    private ServiceConnection serviceConnection = new BoundServiceConnection(null);
    /**
     * Replaced by every askForPermissions call that reaches the permission step. A pending
     * permission result therefore runs with the latest request's key, listener and prepare-only
     * flag.
     */
    private ActivityResultCallback<Boolean> onPermissionGranted = null;

    /**
     * Carries the intent of one bind so that onServiceConnected can hand it to startUnlock. A null
     * intent marks the connection that has nothing bound.
     */
    private class BoundServiceConnection implements ServiceConnection {

        private final Intent intent;

        private BoundServiceConnection(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            Log.d(TAG, "onServiceConnected()");

            // The cast works only for a binder returned in-process by OpenLockService.
            OpenLockService.LocalBinder binder = (OpenLockService.LocalBinder) service;
            openLockService = binder.getService();
            openLockService.getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
            // The service starts work only here, after the connection exists, using the key and
            // prepare_only extras set in bindService.
            openLockService.startUnlock(intent);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected()");
            openLockService.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
            openLockService = null;
        }
    }

    public LockManager(AppCompatActivity activity) {
        // Chosen once per manager: fine location above API level P, coarse location on P and
        // below.
        this.permission = Build.VERSION.SDK_INT > Build.VERSION_CODES.P
            ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;
        this.activity = activity;
        // Created once in the constructor. If no request has set a callback yet, a result is only
        // logged.
        requestPermissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (onPermissionGranted == null) {
                Log.d(TAG, "Permission " + permission +
                    " is granted but we have no callback to handle it");
            } else {
                onPermissionGranted.onActivityResult(isGranted);
            }
        });
    }

    public void openLock(String token, String hotelId, LockListener listener) {
        // The other key fields are set to -1, an empty string and the current date.
        openLock(new IxvobexKey(-1, token, hotelId, "", -1, new Date()), listener);
    }

    public Observable<OpenResult> openLockRx(IxvobexKey key) {
        // unsafeCreate runs the lambda on every subscription, so each subscriber starts its own
        // openLock request. DEVICE_FOUND, a failure and an opening result all arrive through
        // onNext.
        return Observable.unsafeCreate(subscriber -> openLock(key, new LockListener() {

            @Override
            public void onDeviceFound() {
                subscriber.onNext(new OpenResult(LockResult.DEVICE_FOUND));
            }

            @Override
            public void onFailure(OpenResult result) {
                subscriber.onNext(result);
                // Resetting after the failure or the opening unbinds the service and drops the
                // receiver, so the next request starts from nothing bound.
                reset();
            }

            @Override
            public void onLockOpened(OpenResult result) {
                subscriber.onNext(result);
                reset();
            }
        }));
    }

    public Observable<OpenResult> openLockRx(String token, String hotelId) {
        IxvobexKey key = new IxvobexKey(-1, token, hotelId, "", -1, new Date());
        // Behaves like openLockRx(IxvobexKey), using a key built the same way as in
        // openLock(String, String, LockListener).
        return Observable.unsafeCreate(subscriber -> openLock(key, new LockListener() {

            @Override
            public void onDeviceFound() {
                subscriber.onNext(new OpenResult(LockResult.DEVICE_FOUND));
            }

            @Override
            public void onFailure(OpenResult result) {
                subscriber.onNext(result);
                reset();
            }

            @Override
            public void onLockOpened(OpenResult result) {
                subscriber.onNext(result);
                reset();
            }
        }));
    }

    public void openLock(IxvobexKey key, LockListener listener) {

        // A new request goes ahead when no service is connected, the service is not unlocking, or
        // its scanner is ready. Example: a service that is unlocking with its scanner not ready,
        // set to prepare-only and holding the same key, takes the next branch. The same service
        // with a different key answers OPEN_IN_PROGRESS.
        if (openLockService == null || !openLockService.isUnlocking() || openLockService.isScannerReady()) {

            askForPermissions(key, listener, false);

        } else if (openLockService.isPrepareOnly() && openLockService.isSameKey(key)) {

            // For a prepared session with the same key, only the prepare-only flag is cleared.
            // The results go to this listener from now on.
            Log.i(TAG, "unlocking has already been prepared, ignoring");
            // registerReceiver unregisters the earlier receiver first, so the listener given to
            // prepareOpenLock gets no further results.
            registerReceiver(key, listener);
            openLockService.setPrepareOnly(false);

        } else {
            Log.i(TAG, "unlocking is already in progress");
            listener.onFailure(new OpenResult(LockResult.OPEN_IN_PROGRESS));
        }
    }

    public void prepareOpenLock(String token, String hotelId, LockListener listener) {
        // Unlike openLock, a prepare is refused whenever the service is unlocking, even with a
        // ready scanner or the same key.
        if (openLockService != null && openLockService.isUnlocking()) {
            listener.onFailure(new OpenResult(LockResult.OPEN_IN_PROGRESS));
        } else {
            IxvobexKey key = new IxvobexKey(-1, token, hotelId, "", -1, new Date());
            askForPermissions(key, listener, true);
        }
    }

    public void prepareOpenLock(IxvobexKey key, LockListener listener) {
        if (openLockService != null && openLockService.isUnlocking()) {
            listener.onFailure(new OpenResult(LockResult.OPEN_IN_PROGRESS));
        } else {
            askForPermissions(key, listener, true);
        }
    }

    /**
     * Either reuses a prepared session with the same key, or stores a permission callback and then
     * binds at once if permission is held, shows a rationale dialog, or launches the system
     * request. The stored callback and the already-granted path take the same steps: reset, bind,
     * then register the receiver.
     */
    private void askForPermissions(IxvobexKey key, LockListener listener, boolean prepareOnly) {

        if (openLockService == null) {
            Log.d(TAG, "askForPermissions - openLockService is null");
        } else {
            Log.d(TAG, "askForPermissions - openLockService is not null");
            // With the same key and a ready scanner, no rebind happens. An unlock's results go to
            // this request's listener, a prepare's to the listener registered earlier.
            if (openLockService.isSameKey(key)) {
                Log.d(TAG, "askForPermissions - openLockService has the same key");
                if (openLockService.isScannerReady()) {
                    if (prepareOnly) {
                        Log.d(TAG, "askForPermissions - openLockService=true and openLockService is already prepared");
                        return;
                    } else {
                        Log.d(TAG, "askForPermissions - calling performPreparedUnlock()");
                        registerReceiver(key, listener);
                        openLockService.performPreparedUnlock();
                        return;
                    }
                } else {
                    Log.d(TAG, "askForPermissions - openLockService is not yet prepared");
                }
            } else {
                Log.d(TAG, "askForPermissions - openLockService has a different key");
            }
        }

        Log.d(TAG, "Ask for permission…");

        // Stored before any launch, because the launcher's result callback reads this field when
        // the user answers.
        this.onPermissionGranted = isGranted -> {
            if (isGranted) {
                Log.d(TAG, "Permission " + permission + " is granted");
                reset();
                // reset first releases the earlier connection and receiver. Registering the
                // receiver after bindService still comes before startUnlock, because
                // onServiceConnected is delivered later on the main thread.
                bindService(key, prepareOnly);
                registerReceiver(key, listener);
            } else {
                Log.w(TAG, "Permission " + permission + " not granted");
                listener.onFailure(new OpenResult(LockResult.NO_PERMISSIONS));
            }
        };
        // When permission is already held, the same steps run directly without going through the
        // launcher.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {

            Log.d(TAG, "…permission is already granted");
            reset();
            bindService(key, prepareOnly);
            registerReceiver(key, listener);

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // The OK button launches the system request, whose result reaches onPermissionGranted.
            // The cancel button fails the listener with NO_PERMISSIONS without asking.
            new AlertDialog.Builder(activity)
                .setTitle(R.string.hafelesdk_permissiondlg_title)
                .setMessage(R.string.hafelesdk_permissiondlg_text)
                .setPositiveButton(R.string.hafelesdk_permissiondlg_okay, (dialog, id) -> {
                    requestPermissionLauncher.launch(permission);
                })
                .setNegativeButton(R.string.hafelesdk_permissiondlg_cancel, (dialog, id) -> {
                    Log.w(TAG, "User preferred not to ask for permission " + permission);
                    listener.onFailure(new OpenResult(LockResult.NO_PERMISSIONS));
                })
                .create()
                .show();
        } else {
            requestPermissionLauncher.launch(permission);
        }
    }

    private void bindService(IxvobexKey key, boolean prepareOnly) {
        Log.d(TAG, "bindService()");
        // The key and the prepare-only flag travel as intent extras and reach the service through
        // startUnlock in onServiceConnected.
        Intent intent = new Intent(activity, OpenLockService.class);
        intent.putExtra("ixvobex_key", key);
        intent.putExtra("prepare_only", prepareOnly);

        // Replaced before binding so that onServiceConnected and unbindService both see this
        // request's intent.
        this.serviceConnection = new BoundServiceConnection(intent);
        boolean success = activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // A failed bind is only logged. The connection keeps its non-null intent, so a later reset
        // still calls unbindService on it.
        if (!success) {
            Log.i(TAG, "bindService() failed");
        } else {
            Log.d(TAG, "bindService() in progress");
        }
    }

    /** Registers the receiver for this request in place of an earlier one. */
    private void registerReceiver(IxvobexKey key, LockListener listener) {
        // Unregistering first keeps at most one receiver registered, so only the latest listener
        // gets results.
        unregisterReceiver();
        receiver = new LockResultReceiver(key, listener);
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver,
            LockResultReceiver.createIntentFilter());

    }

    private void unbindService() {
        try {
            // A connection is unbound once onServiceConnected has set openLockService, or while
            // its bind is still pending, so that it never connects later.
            if (openLockService != null || ((BoundServiceConnection) serviceConnection).intent != null) {
                Log.d(TAG, "unbinding and stopping openLockService");
                activity.unbindService(this.serviceConnection);
                // Stopping the service as well means the next bind with BIND_AUTO_CREATE creates a
                // new service instance.
                activity.stopService(new Intent(activity, OpenLockService.class));
                // Unbinding calls no onServiceDisconnected, so the callbacks are removed here.
                activity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
                // A connection with no intent and a null service mark that nothing is bound, so a
                // second reset skips this branch.
                serviceConnection = new BoundServiceConnection(null);
                openLockService = null;
            } else {
                Log.i(TAG, "not unbinding null openLockService");
            }
        } catch (IllegalArgumentException e) {
            // If unbindService rejects the connection, the exception skips the lines after it, so
            // the connection, the lifecycle callbacks and openLockService stay as they were.
            Log.w(TAG, "failing in unbindService() ", e);
        }
    }

    private void unregisterReceiver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this.activity)
                .unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public void reset() {
        // Can be called more than once. A repeated call finds no service, a connection with no
        // intent and no receiver, and only logs.
        unbindService();
        unregisterReceiver();
    }
}
