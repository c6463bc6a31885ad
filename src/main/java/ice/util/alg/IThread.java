package ice.util.alg;

import ice.debug.Debug;

/**
 * A thread of the product's own: what escapes its runnable is reported through
 * {@link Debug} and ends only this thread.
 */
public class IThread extends Thread {
    public IThread(Runnable target, String name) {
        super(target, name);
    }

    public void run() {
        try {
            super.run();
        } catch (Throwable t) {
            if (Debug.ex) Debug.ex(t);
        }
    }
}
