package ice.util.security;

import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;

/**
 * Java 2 security for the browser. The default manager lets the browser's own code
 * do all it does without one; it checks permissions only while code loaded for an
 * applet, through a {@link URLClassLoader}, is on the stack.
 */
@SuppressWarnings("removal")
public class SecurityKit {
    /**
     * Tells whether a security manager is installed.
     */
    public static boolean usesJava2Security() {
        return System.getSecurityManager() != null;
    }

    public static void installDefaultSecurityManager() {
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
                Class[] stack = getClassContext();
                for (int i = 0; i < stack.length; i++) {
                    if (stack[i].getClassLoader() instanceof URLClassLoader) {
                        super.checkPermission(perm);
                        return;
                    }
                }
            }

            public void checkPermission(Permission perm, Object context) {
                checkPermission(perm);
            }
        });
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
