package ice.debug;

/**
 * Debug output for the whole product. The flags are read once from the
 * system properties <code>ice.debug.trace</code> and <code>ice.debug.ex</code>;
 * callers test them before calling the methods of the same name.
 */
public class Debug {
    /** When true, trace messages are printed. */
    public static boolean trace = Boolean.getBoolean("ice.debug.trace");

    /** When true, caught exceptions are printed. Tracing turns this on too. */
    public static boolean ex = trace || Boolean.getBoolean("ice.debug.ex");

    /**
     * Prints a trace message, prefixed with the name of the current thread.
     */
    public static void trace(String msg) {
        System.err.println("["+Thread.currentThread().getName()+"] "+msg);
    }

    /**
     * Prints a trace message as it is.
     */
    public static void traceAsIs(String msg) {
        System.err.println(msg);
    }

    /**
     * Prints a trace message with the stack of the current thread.
     */
    public static void traceStack(String msg) {
        new Throwable(msg).printStackTrace();
    }

    /**
     * Prints a caught exception with its stack.
     */
    public static void ex(Throwable t) {
        t.printStackTrace();
    }

    /**
     * Reports a state that the code never expects: an internal error.
     */
    public static void bug() {
        throw new IllegalStateException("Internal error");
    }
}
