/*
 * Keeps at most one tracked delayed task on a single background thread: schedule cancels whatever
 * is pending before queuing the new one, and cancelPending also interrupts a task already running.
 */
package ble.util;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DelayedTaskScheduler {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture pendingTask;

    public void cancelPending() {
        Future pending = this.pendingTask;
        if (pending != null) {
            pending.cancel(true);
            pendingTask = null;
        }
    }

    public void schedule(Runnable task, long delay, TimeUnit unit) {
        cancelPending();
        pendingTask = executor.schedule(task, delay, unit);
    }
}
