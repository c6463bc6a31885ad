/*
 * Checks that building a StormBase starts a thread named "Memory Check", and that low-memory
 * notices then reach the pilot of each of two viewports. A factory subclass makes only text pilots
 * whose onLowMemory adds the pilot to a shared list. One file is rendered into windows w1 and w2,
 * and the test polls until both viewports' current pilots are in that list.
 */
package ice.storm;

import static org.junit.jupiter.api.Assertions.*;

import ice.browser.MyCallback_awt;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MemoryCheckTest {
    @TempDir
    File dir;

    @Test
    void checkRunsAndLowMemoryReachesEveryPilot() throws Exception {
        // Both properties are set before the StormBase exists. The test relies on a reserve of
        // Long.MAX_VALUE making every check find memory low.
        System.setProperty("ice.browser.memoryCheck.period", "100");
        System.setProperty("ice.util.memory.reserve", "" + Long.MAX_VALUE);
        StormBase base = new StormBase();
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Memory Check")));
        // A Vector is synchronized, which matters because pilots add to it on browser threads
        // while the test thread polls it.
        Vector low = new Vector();
        base.setPilotFactory(new DefaultFactory() {
            { loadDefaultResources(); }

            public Pilot createPilot(ContentLoader content) {
                return new ice.pilots.text.ThePilot() {
                    public void onLowMemory() { low.add(this); }
                };
            }
        });
        base.setViewportCallback(new MyCallback_awt());
        File f = new File(dir, "m.txt");
        Files.writeString(f.toPath(), "m");
        // Two target names give two viewports, each with its own pilot from the factory.
        base.renderContent(Poll.uri(f), null, "w1");
        base.renderContent(Poll.uri(f), null, "w2");
        // a check may reach one pilot twice before the other viewport has its pilot
        Poll.until(() -> low.contains(base.findViewportByName("w1").getPilot())
            && low.contains(base.findViewportByName("w2").getPilot()));
        // Disposes every frame AWT still knows, so the windows opened for w1 and w2 do not outlast
        // the test.
        for (Frame w : Frame.getFrames()) w.dispose();
    }
}
