/*
 * Starts the browser once for the class, as a user would, on three locations: a local text file, a
 * page from a local HTTP server that records the User-Agent it gets, and a local file whose
 * content is taken as PDF. The tests then poll the windows, labels and ProbeModule fields that
 * this start leaves behind. Loading runs off the test thread, so checks wait through Poll.until
 * rather than asserting at once. Two tests start runs of their own, one with --help and one in a
 * child JVM through CloseDriver.
 */
package ice.browser;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import ice.storm.Poll;
import ice.storm.Viewport;
import ice.storm.ViewportGuiParams;
import ice.util.Defs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The browser started as a user starts it, with -nosm so that tests keep their JVM. */
class MainTest {
    @TempDir
    static File dir;
    static HttpServer server;
    /**
     * Written by the server thread on each request and read by the agent test once it is not null.
     */
    static String agent;
    /**
     * The titles expected for the three windows, in the order of the arguments: the URIs of the
     * two files and the HTTP URL as given.
     */
    static String[] locations;

    @BeforeAll
    static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            agent = ex.getRequestHeaders().getFirst("User-Agent");
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(200, 6);
            ex.getResponseBody().write("page\r\n".getBytes());
            ex.close();
        });
        server.start();
        File text = new File(dir, "a.txt");
        Files.writeString(text.toPath(), "local text");
        File pdf = new File(dir, "b.pdf");
        Files.writeString(pdf.toPath(), "%PDF");
        String http = "http://127.0.0.1:" + server.getAddress().getPort() + "/t.txt";
        locations = new String[] {Poll.uri(text), http, Poll.uri(pdf)};
        // -c:ie selects IE emulation, -w and -h set each window to 500 by 400, and each of the
        // three locations opens a window of its own.
        Main.main(new String[] {"-nosm", "-c:ie", "-m:ProbeModule", "-w500", "-h400", text.getPath(), http, pdf.getPath()});
    }

    static Vector windows() {
        Vector v = new Vector();
        for (Frame f : Frame.getFrames()) {
            if (f instanceof BrowserFrame && f.isDisplayable()) v.add(f);
        }
        return v;
    }

    /**
     * For TextArea, gives the text of the first component of the frame's panel, or null while
     * there is none or it is not yet a TextArea; for any other type, gives the text of the frame's
     * second child, the status Label.
     */
    static String text(Window w, Class type) {
        Container p = (Container) ((BrowserFrame) w).getPanel();
        Component c = p.getComponentCount() > 0 ? p.getComponent(0) : null;
        if (type == TextArea.class) return c instanceof TextArea ? ((TextArea) c).getText() : null;
        return ((Label) w.getComponent(1)).getText();
    }

    @Test
    void eachLocationOpensAWindowShowingWhatItsPilotSends() throws Exception {
        Poll.until(() -> windows().size() == 3);
        Vector w = windows();
        // The server sends "page" with CRLF while the window is expected to hold it with a lone
        // LF. The PDF window is only checked for a status saying its content type is not
        // supported.
        Poll.until(() -> "local text\n".equals(text((Window) w.get(0), TextArea.class))
            && "page\n".equals(text((Window) w.get(1), TextArea.class))
            && text((Window) w.get(2), Label.class).contains("\"application/pdf\" is not supported"));
        for (int i = 0; i < 3; i++) {
            Frame f = (Frame) w.get(i);
            assertEquals(locations[i], f.getTitle());
            assertEquals(500, f.getWidth());
            assertEquals(400, f.getHeight());
        }
    }

    @Test
    void httpPageIsAskedWithTheAgentOfIe() throws Exception {
        Poll.until(() -> agent != null);
        assertTrue(agent.startsWith("Mozilla/4.0 (compatible; MSIE 5.0; Windows 98)"), agent);
        assertEquals("ie", Defs.sysProperty("ice.browser.emulation"));
    }

    @Test
    void moduleIsLoadedWithItsStorage() {
        assertNotNull(ProbeModule.base);
        assertNotNull(ProbeModule.storage);
    }

    @Test
    void dialogViewportShowsItself() throws Exception {
        Viewport vp = new Viewport(ProbeModule.base, "dlg");
        ViewportGuiParams p = new ViewportGuiParams();
        p.dialog = true;
        vp.setGuiParams(p);
        // With dialog set, the viewport gets a BrowserDialog as its top-level container, already
        // visible; its title becomes the location only once loading has got that far, so it is
        // polled.
        assertTrue(ProbeModule.base.configureViewport(vp));
        ProbeModule.base.renderContent(locations[0], null, vp);
        Dialog d = (Dialog) vp.getTopLevelContainer();
        assertTrue(d instanceof BrowserDialog && d.isVisible());
        Poll.until(() -> locations[0].equals(d.getTitle()));
    }

    @Test
    void multiLabelWrapsAtTheColumns() {
        // At 8 columns "one two" fits on one line, "three" wraps to a second, and "four" after the
        // newline makes a third label.
        MultiLabel l = new MultiLabel("one two three\nfour", 8);
        assertEquals(3, l.getComponentCount());
        assertEquals("one two", ((Label) l.getComponent(0)).getText());
        assertEquals("three", ((Label) l.getComponent(1)).getText());
    }

    @Test
    void helpIsPrintedAndNothingOpens() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int before = Window.getWindows().length;
        System.setOut(new PrintStream(buf));
        try {
            Main.main(new String[] {"--help", "x.txt"});
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains("--help    prints this help"));
        assertEquals(before, Window.getWindows().length);
    }

    @Test
    void closingBothWindowsEndsTheProgram() throws Exception {
        // its own JVM: the last window ends it; no -nosm, so the default security manager runs.
        // The second window is of a missing file given by its absolute path: its load fails.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            "target/classes" + File.pathSeparator + "target/test-classes", "ice.browser.CloseDriver",
            locations[0], new File(dir, "nope.txt").getAbsolutePath()).redirectErrorStream(true).start();
        // The child gets 25 seconds: CloseDriver waits for its status, closes one window, sleeps
        // one second, then closes the other. The child should exit with 0 before its own
        // ten-second sleep prints "not ended". The class path assumes target/classes and
        // target/test-classes under the working directory.
        assertTrue(p.waitFor(25, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.exitValue(), out);
        assertTrue(out.contains("status: Failed to load: "), out);
        assertTrue(out.contains("open: 1") && !out.contains("not ended"), out);
    }
}
