package ice.util.awt;

import java.awt.EventQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on the AWT event thread after a delay. One daemon timer thread waits
 * for the delays; tasks due at the same time run in the order they were given.
 */
public class TimedAWTExecutor {
    private final ScheduledThreadPoolExecutor timer =
        new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "AWT Timer");
                t.setDaemon(true);
                return t;
            }
        });

    /**
     * Runs <code>run</code> on the event thread once <code>delay</code> milliseconds have passed.
     */
    public void invokeLater(final Runnable run, long delay) {
        timer.schedule(new Runnable() {
            public void run() {
                EventQueue.invokeLater(run);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    public boolean isEventThread() {
        return EventQueue.isDispatchThread();
    }

    /**
     * Drops the tasks not yet due and ends the timer thread.
     */
    public void shutdown() {
        timer.shutdownNow();
    }
}
