/*
 * Checks that the shared task executor runs submitted and delayed tasks, repeats a fixed-delay
 * task, and still accepts work after shutdown.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskExecutorTest {

    @Test
    public void runsSchedulesAndStartsAgainAfterShutdown() throws Exception {
        TaskExecutor tasks = TaskExecutor.getInstance();
        assertEquals("done", tasks.submit(() -> "done").get(5, TimeUnit.SECONDS));
        assertEquals(42, (int) tasks.schedule(() -> 42, 50, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));

        CountDownLatch three = new CountDownLatch(3);
        // Zero initial delay and 20 ms between runs, so three runs fit easily inside the
        // five-second wait.
        ScheduledFuture<?> repeating = tasks.scheduleWithFixedDelay(three::countDown, 0, 20, TimeUnit.MILLISECONDS);
        assertTrue(three.await(5, TimeUnit.SECONDS));
        repeating.cancel(false);

        tasks.shutdown();
        CountDownLatch ran = new CountDownLatch(1);
        // The task must still run after shutdown, which means submit brings the executor back up.
        tasks.submit(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        tasks.shutdown();
    }
}
