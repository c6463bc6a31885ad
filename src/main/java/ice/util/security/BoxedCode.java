package ice.util.security;

/**
 * A piece of code to be run by {@link SecurityKit#doPrivileged}.
 */
public abstract class BoxedCode {
    public abstract Object run();
}
