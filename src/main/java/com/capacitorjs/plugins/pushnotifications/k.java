/*
 * Creates an Android NotificationChannel from an id, a display name and an importance level.
 */
package com.capacitorjs.plugins.pushnotifications;

import android.app.NotificationChannel;

public abstract class k {

    public static NotificationChannel a(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
