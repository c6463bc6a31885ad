package ice.util.security;

import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.Permission;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

/**
 * Java 2 security for the browser. The default manager lets the browser's own code
 * do all it does without one; what code loaded for an applet, through a
 * {@link URLClassLoader}, calls or starts is held to the applet's permissions.
 */
@SuppressWarnings("removal")
public class SecurityKit {
    /**
     * Tells whether a security manager is installed.
     */
    public static boolean usesJava2Security() {
        return System.getSecurityManager() != null;
    }

    /**
     * Grants all to code that no {@link URLClassLoader} loaded. An applet's code keeps what its
     * loader gives it, reading its own code base, and what the JDK's policy grants all code.
     */
    public static void installDefaultSecurityManager() {
        final Policy jdkPolicy = Policy.getPolicy();
        Policy.setPolicy(new Policy() {
            public boolean implies(ProtectionDomain domain, Permission perm) {
                return !(domain.getClassLoader() instanceof URLClassLoader)
                    || jdkPolicy.implies(domain, perm);
            }
        });
        System.setSecurityManager(new SecurityManager());
    }

    /**
     * Runs the code with the permissions of its own class, not those of its callers.
     * What it throws, such as a {@link ProxyException}, passes through unchanged.
     */
    public static Object doPrivileged(final BoxedCode code) {
        return AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return code.run();
            }
        });
    }
}
