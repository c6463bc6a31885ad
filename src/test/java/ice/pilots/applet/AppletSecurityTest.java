/*
 * Installs the default security manager, then shows two Hello applets that each try to read a
 * file: a fresh temp file, and Hello's own class file in the code base.
 */
package ice.pilots.applet;

import static org.junit.jupiter.api.Assertions.*;

import ice.storm.Poll;
import ice.util.security.SecurityKit;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

import org.junit.jupiter.api.Test;

/** Applets under the browser's default security manager, installed in this class's own JVM. */
class AppletSecurityTest {
    @Test
    void theSecurityManagerHoldsBackOnlyAppletCode() throws Exception {
        File secret = File.createTempFile("secret", ".txt");
        secret.deleteOnExit();
        String own = new URL(AppletTest.CODEBASE).getPath() + "Hello.class";
        SecurityKit.installDefaultSecurityManager();
        AppletTest.show(AppletTest.hello("<param name=read value='" + secret + "'>")
            + AppletTest.hello("<param name=read value='" + own + "'>"));
        Poll.until(() -> AppletTest.log.contains("read " + own));
        // The temp file's read must be denied with an AccessControlException that is written to
        // the status line.
        assertTrue(AppletTest.log.contains("java.security.AccessControlException: access denied "
            + "(\"java.io.FilePermission\" \"" + secret + "\" \"read\")"), AppletTest.log.toString());
        // The test's own code can still open the file once the manager is installed.
        new FileInputStream(secret).close();
    }
}
