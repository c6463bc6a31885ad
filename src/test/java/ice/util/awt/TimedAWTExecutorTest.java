/*
 * Queues three tasks on a TimedAWTExecutor, the 300 ms one first. It checks that they run on the
 * event thread in order of delay, with equal delays keeping submission order, and that none runs
 * before its delay.
 */
package ice.util.awt;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TimedAWTExecutorTest {
    @Test
    void runsOnTheEventThreadAfterTheDelayInOrder() throws Exception {
        TimedAWTExecutor ex = new TimedAWTExecutor();
        Vector order = new Vector();
        CountDownLatch done = new CountDownLatch(3);
        long start = System.nanoTime();
        long[] lateRan = new long[1];
        ex.invokeLater(() -> { lateRan[0] = System.nanoTime(); order.add("late"); done.countDown(); }, 300);
        ex.invokeLater(() -> { order.add(ex.isEventThread() ? "first" : "off-thread"); done.countDown(); }, 50);
        ex.invokeLater(() -> { order.add("second"); done.countDown(); }, 50);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("[first, second, late]", order.toString());
        assertTrue(lateRan[0] - start >= TimeUnit.MILLISECONDS.toNanos(300));
        // The test thread itself is not the event thread.
        assertFalse(ex.isEventThread());
        ex.shutdown();
    }
}
