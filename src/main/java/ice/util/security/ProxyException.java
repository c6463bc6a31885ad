package ice.util.security;

/**
 * Carries a checked exception out of a {@link BoxedCode}, whose <code>run</code>
 * may throw none; the caller takes it out with {@link #getTarget}.
 */
public class ProxyException extends RuntimeException {
    private final Throwable target;

    public ProxyException(Throwable target) {
        super(target);
        this.target = target;
    }

    public Throwable getTarget() {
        return target;
    }
}
