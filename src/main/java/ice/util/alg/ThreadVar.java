package ice.util.alg;

/**
 * A value per thread that is set for the length of a call: <code>push</code> sets it and
 * returns the value before, which <code>restore</code> puts back.
 */
public class ThreadVar {
    private final ThreadLocal value = new ThreadLocal();

    public static ThreadVar create() {
        return new ThreadVar();
    }

    public Object get() {
        return value.get();
    }

    /**
     * Sets the value of the current thread.
     * @return the value it had, to be handed to {@link #restore}
     */
    public Object push(Object v) {
        Object old = value.get();
        value.set(v);
        return old;
    }

    public void restore(Object old) {
        value.set(old);
    }
}
