package com.alrivo.hbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alrivo.hbapp.start.Phone;
import com.getcapacitor.Plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** J0 and J1: the app comes up with its plugin loaded, and answers isAssaLockVendor. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithThePluginLoadedBeforeStarted() throws Exception {
        Phone phone = new Phone(new Phone.Options());

        assertNotNull(phone.activity.getBridge().getPlugin("SmartLockModule"));
        assertTrue(logged("MainActivity", "ONSTART"));
        // BluetoothSdk's lifecycle observer was added while the activity was still CREATED.
        assertTrue(logged("CustomLifeCycleObserver:BLE-SDK", ":: CREATED"));

        assertEquals("resolved {\"message\":\"true\"}", phone.call("isAssaLockVendor", "{\"lockVendorID\":13}"));
        assertEquals("resolved {\"message\":\"true\"}", phone.call("isAssaLockVendor", "{\"lockVendorID\":4}"));
        assertEquals("resolved {\"message\":\"false\"}", phone.call("isAssaLockVendor", "{\"lockVendorID\":2}"));
        assertEquals("resolved {\"message\":\"false\"}", phone.call("isAssaLockVendor", "{}"));

        // back from the background: the plugin the bridge was built with stays
        Plugin plugin = phone.activity.getBridge().getPlugin("SmartLockModule").getInstance();
        phone.controller.pause().stop().start().resume();
        assertSame(plugin, phone.activity.getBridge().getPlugin("SmartLockModule").getInstance());
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }
}
