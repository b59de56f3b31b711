/*
 * Drives the SDK's LockManager, taken from HFNLockManager after a phone is set up with one
 * configured lock. It runs prepareOpenLock followed by openLock, then openLockRx, and finally two
 * openLock calls that overlap. Each listener records the results it hears, runUntil turns the main
 * looper in real time until a condition holds, and logged counts log lines by prefix. Besides the
 * results, the test checks the scan count, that lifecycle callbacks added by each bind are removed
 * again, and that a pending bind is unbound when a new request arrives.
 */
package com.ixvobex.smartphone_key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;
import android.os.Looper;

import com.alrivo.hbapp.start.Phone;
import com.alrivo.smartlockmodule.bluetoothsdk.lockmanagers.HFNLockManager;
import com.ixvobex.smartphone_key.listeners.LockListener;
import com.ixvobex.smartphone_key.net.model.IxvobexKey;
import com.ixvobex.smartphone_key.receiver.LockResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J13: the SDK's own calls, against a lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LockManagerTest {

    @Test
    public void preparedUnlockNeedsNoSecondScanAndRxEmitsDeviceFoundThenResult() throws Exception {
        Phone.Options options = new Phone.Options();
        options.state = new JSONObject("{\"hafeleLocks\":[{\"number\":12}]}");
        new Phone(options);
        LockManager sdk = HFNLockManager.init(null).lockManager;
        IxvobexKey key = new IxvobexKey(1, "12", "AQIDBAUGBwgJCgsMDQ4PEBESExQ=", "", 0, new Date());
        Application app = RuntimeEnvironment.getApplication();
        // The application's activity lifecycle callbacks are read by reflection so their count
        // before and after the opens can be compared.
        List<?> lifecycleCallbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        int callbacks = lifecycleCallbacks.size();

        List<LockResult> prepared = new ArrayList<>();
        List<LockResult> open = new ArrayList<>();
        sdk.prepareOpenLock(key, listener(prepared));
        // openLock is called only after the prepare step has logged that it is ready.
        runUntil(() -> logged("WE ARE PREPRARED") == 1);
        sdk.openLock(key, listener(open));
        runUntil(() -> open.size() == 1);
        // the device was found for the prepare call; the result reaches the open call's listener
        assertEquals(Arrays.asList(LockResult.DEVICE_FOUND), prepared);
        assertEquals(Arrays.asList(LockResult.DOORS_OPEN_SUCCESS), open);
        // A single scan served both the prepare call and the open call.
        assertEquals(1, logged("StartLEScan()"));

        // This is a real sleep rather than looper idling, so the real-time release can finish
        // before the Rx run starts.
        Thread.sleep(300); // the finished connection is let go 200 ms after the result
        List<LockResult> rx = new ArrayList<>();
        // The Rx stream delivers both events to one subscriber: the found device, then the result.
        sdk.openLockRx(key).subscribe(result -> rx.add(result.getResult()));
        runUntil(() -> rx.size() == 2);
        assertEquals(Arrays.asList(LockResult.DEVICE_FOUND, LockResult.DOORS_OPEN_SUCCESS), rx);
        // each bind's lifecycle callbacks went with its unbind
        assertEquals(callbacks, lifecycleCallbacks.size());

        // a second request while the first bind is pending unbinds that one
        sdk.openLock(key, listener(new ArrayList<>()));
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        // The newest bound connection belongs to the first request, which is still pending.
        ServiceConnection pending = bound.get(bound.size() - 1);
        // A different lock number, 13, makes this a new request.
        sdk.openLock(new IxvobexKey(1, "13", "AQIDBAUGBwgJCgsMDQ4PEBESExQ=", "", 0, new Date()), listener(new ArrayList<>()));
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(pending));
    }

    private static LockListener listener(List<LockResult> heard) {
        return new LockListener() {
            @Override
            public void onDeviceFound() {
                heard.add(LockResult.DEVICE_FOUND);
            }

            @Override
            public void onLockOpened(OpenResult result) {
                heard.add(result.getResult());
            }

            @Override
            public void onFailure(OpenResult result) {
                heard.add(result.getResult());
            }
        };
    }

    /**
     * Counts log lines under every tag whose message starts with the given prefix.
     */
    private static long logged(String start) {
        return ShadowLog.getLogs().stream().filter(item -> item.msg.startsWith(start)).count();
    }

    /** Runs the phone (its main looper and the SDK's real-time timers) until done, at most ~10 s. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Each round advances the looper 10 ms and sleeps 10 ms, so 1000 rounds last about 10 s.
        // At the limit the loop returns without error and leaves the next assertion to fail.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
