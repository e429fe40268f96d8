/*
 * Provides one process-wide pair of thread pools. submit runs work on a cached pool, while
 * schedule and scheduleWithFixedDelay use a ten-thread scheduled pool. Both pools are created
 * lazily on first use, and every method synchronizes on the single instance, so creating or
 * replacing a pool never races. After shutdown, the next submit creates a fresh cached pool.
 */
package app.config;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    private ExecutorService pool;

    private ScheduledExecutorService scheduledPool;

    private TaskExecutor() {

    }

    private static TaskExecutor instance = null;

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public synchronized <T> Future<T> submit(final Callable<T> runnable) {
        if (pool == null) {
            // A cached pool starts a new thread whenever none is idle, so submitted tasks do not
            // queue behind each other.
            pool = Executors.newCachedThreadPool();
        }
        return pool.submit(runnable);
    }

    public synchronized Future<?> submit(final Runnable runnable) {
        if (pool == null) {
            pool = Executors.newCachedThreadPool();
        }
        return pool.submit(runnable);
    }

    public synchronized ScheduledFuture<?> scheduleWithFixedDelay(final Runnable command,
            final long initialDelay, final long delay, final TimeUnit unit) {
        if (scheduledPool == null) {
            // Ten core threads, shared by both scheduling methods.
            scheduledPool = Executors.newScheduledThreadPool(10);
        }
        return scheduledPool.scheduleWithFixedDelay(command, initialDelay,
                delay, unit);
    }

    public synchronized <T> ScheduledFuture<T> schedule(final Callable<T> callable,
            final long delay, final TimeUnit unit) {
        if (scheduledPool == null) {
            scheduledPool = Executors.newScheduledThreadPool(10);
        }
        return scheduledPool.schedule(callable, delay, unit);
    }

    /**
     * Stops the non-scheduled pool only; the scheduled pool keeps running.
     */
    public synchronized void shutdown() {
        if (pool != null) {
            pool.shutdownNow();
            // Clearing the field lets a later submit build a new pool instead of handing work to a
            // terminated one, which would reject it.
            pool = null;
        }
    }

}
