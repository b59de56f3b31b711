/*
 * Registers the notification channel returned by k.a for id "news", name "News" and high
 * importance, then reads it back from the notification manager by that id and checks its name and
 * importance.
 */
package com.capacitorjs.plugins.pushnotifications;

import static org.junit.Assert.assertEquals;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KTest {

    @Test
    public void createsTheChannel() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        manager.createNotificationChannel(k.a("news", "News", NotificationManager.IMPORTANCE_HIGH));

        // The lookup by "news" finds the channel only if the registered channel carries the id
        // that was passed in.
        NotificationChannel channel = manager.getNotificationChannel("news");
        assertEquals("News", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }
}
