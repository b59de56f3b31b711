/*
 * Runs one background thread with its own Looper and Handler, and also builds a Handler on the
 * activity's main looper. Each message sent to either handler goes to every callback in the
 * matching listener list, in list order, before default handling. init must be called first to
 * create and start the thread; before that, getInstance only logs and returns null.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.alrivo.smartlockmodule.bluetoothsdk.definitions.interfaces.SimpleCallback;

import java.util.ArrayList;

public class ThreadHandler extends Thread {
    private static final String TAG = ThreadHandler.class.getSimpleName() + ":BLE-SDK";

    private static ThreadHandler instance;
    private AppCompatActivity activity;

    public Looper mainLooper;
    public Looper looper;
    public Handler mainHandler;
    public Handler handler;

    private final ArrayList<SimpleCallback<Message>> mainLoopListeners = new ArrayList<>();
    private ArrayList<SimpleCallback<Message>> listeners = new ArrayList<>();
    private ArrayList<Integer> mainListMapping = new ArrayList<>();
    private ArrayList<Integer> listMapping = new ArrayList<>();

    public static ThreadHandler getInstance() {
        if (instance == null) {
            Log.e(TAG, "BluetoothSDK need to initialize first or at least ThreadHandler has to be initialized!");
        }
        return instance;
    }

    /**
     * Later calls return the existing instance and do not store the new activity.
     */
    public static ThreadHandler init(AppCompatActivity activity) {
        if (instance == null) {
            instance = new ThreadHandler();
            instance.activity = activity;
            instance.mainLooper = activity.getMainLooper();
            instance.start();
        }
        return instance;
    }

    @Override
    public void run() {
        // Both handlers are created inside run on the new thread, so they can still be null right
        // after init returns.
        mainHandler = new Handler(mainLooper) {
            @Override
            public void handleMessage(Message msg) {
                for (int i = 0; i < mainLoopListeners.size(); i++) {
                    mainLoopListeners.get(i).onSuccess(msg);
                }
                super.handleMessage(msg);
            }
        };

        // prepare attaches a Looper to this thread so that handler can be bound to it. loop then
        // blocks, and the final log runs only after the looper quits.
        Looper.prepare();
        looper = Looper.myLooper();
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onSuccess(msg);
                }
                super.handleMessage(msg);
            }
        };
        Log.i(TAG, "ThreadHandler registered!");
        Looper.loop();
        Log.i(TAG, "ThreadHandler loop ENDED!");
    }
}
