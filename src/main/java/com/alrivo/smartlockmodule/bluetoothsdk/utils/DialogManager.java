/*
 * Shows OK dialogs on the UI thread of a stored activity and reports the button press through a
 * DialogCallback. init keeps one shared instance and swaps in the newest activity, while the
 * public constructor can still create separate instances.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.utils;

import android.app.AlertDialog;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.alrivo.smartlockmodule.bluetoothsdk.definitions.interfaces.DialogCallback;

public class DialogManager {
    private static final String TAG = DialogManager.class.getSimpleName() + ":BLE-SDK";

    private static DialogManager instance;
    private AppCompatActivity activity;

    public DialogManager(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Each call replaces the activity, so dialogs attach to whichever activity called init last.
     */
    public static DialogManager init(AppCompatActivity activity) {
        if (instance == null) instance = new DialogManager(activity);
        instance.activity = activity;
        return instance;
    }

    public void showDialogOk(String title, String message, DialogCallback<String> callback) {
        try {
            // The builder code runs later on the UI thread, so the catch below covers only
            // failures while posting, not errors while building or showing the dialog.
            activity.runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                // Pressing OK passes null to onAccept; onDecline is reached only through the
                // catch.
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (callback != null) {
                        callback.onAccept(null);
                    }
                });
                builder.show();
            });
        } catch (Exception e) {
            String errorMsg = e.getLocalizedMessage() + " : " + e.getMessage() + " : " + e.getCause();
            Log.e(TAG, errorMsg);
            callback.onDecline(errorMsg);

        }
    }
}
