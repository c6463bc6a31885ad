/*
 * Drives one StormBase through text, image, zoom, unsupported content, loading, history, about
 * pages and the pilot factory. Its single viewport "main" sits in a shown Frame, and a loopback
 * HTTP server supplies network content. Setup runs once for the class, so every test shares the
 * viewport, its history, its zoom and any listeners added to it. Tests wait with Poll for the
 * browser's own threads rather than asserting right after a call. The server records each
 * request's method, Referer and body in request, and answers every path with seven bytes of plain
 * text.
 */
package ice.storm;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The storm showing content in one viewport, as an applet has it: StormBase.setContainer. */
class StormTest {
    /**
     * The folder is static and shared by all tests, so write overwrites any file of the same name.
     */
    @TempDir
    static File dir;
    static StormBase base;
    static Frame frame;
    static Viewport vp;
    static HttpServer server;
    static String request; // method, referer and body of the last request

    @BeforeAll
    static void start() throws IOException {
        base = new StormBase();
        frame = new Frame();
        frame.setSize(300, 200);
        frame.setVisible(true);
        base.setContainer(frame, "main");
        // The viewport is looked up by the name given to setContainer, and every test renders into
        // it.
        vp = base.findViewportByName("main");
        // Port 0 lets the system choose a free port, and http reads the real one back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // A request without a Referer header puts the word null in this string.
            request = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Referer") + " "
                + new String(ex.getRequestBody().readAllBytes());
            if (ex.getRequestURI().getPath().equals("/slow")) {
                // The delay keeps a /slow load running long enough for a second load to start over
                // it.
                try { Thread.sleep(1500); } catch (InterruptedException e) {}
            }
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            // The length 7 matches the byte count of "served\n".
            ex.sendResponseHeaders(200, 7);
            ex.getResponseBody().write("served\n".getBytes());
            ex.close();
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        base.dispose();
        frame.dispose();
    }

    static File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    static String http(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static String shownText() {
        Component c = vp.getPilotComponent();
        // Returns null while the pilot component is not a TextArea, for example an image
        // container, so text polls keep waiting.
        return c instanceof TextArea ? ((TextArea) c).getText() : null;
    }

    @Test
    void textFileShowsItsText() throws Exception {
        // The text is expected back with "\r\n" turned into "\n" and a newline added at the end:
        // "first line\r\nsecond" becomes "first line\nsecond\n".
        base.renderContent(Poll.uri(write("a.txt", "first line\r\nsecond")), null, "main");
        Poll.until(() -> "first line\nsecond\n".equals(shownText()));
    }

    @Test
    void imagesShowAtTheirSize() throws Exception {
        String[] kinds = {"png", "gif", "jpg"};
        for (int i = 0; i < kinds.length; i++) {
            File f = new File(dir, "i." + kinds[i]);
            // The sizes grow with i (30x20, 31x21, 32x22), so each wait can tell the new image
            // from the previous one.
            ImageIO.write(new BufferedImage(30 + i, 20 + i, BufferedImage.TYPE_INT_RGB), kinds[i], f);
            base.renderContent(Poll.uri(f), null, "main");
            final int w = 30 + i;
            Poll.until(() -> vp.getPilot() instanceof ice.pilots.image.ThePilot
                && ((ice.pilots.image.ThePilot) vp.getPilot()).getImage() != null
                && ((ice.pilots.image.ThePilot) vp.getPilot()).getWidth() == w
                && vp.getPilotComponent() instanceof ice.pilots.image.awt.TheContainer);
        }
    }

    @Test
    void zoomOfTheViewportReachesTheTextAndImagePilots() throws Exception {
        base.renderContent(Poll.uri(write("z.txt", "zoomed")), null, "main");
        Poll.until(() -> "zoomed\n".equals(shownText()));
        int size = vp.getPilotComponent().getFont().getSize();
        // Zoom is passed as 0x0100 for normal size, and 0x0200 is expected to double the text
        // font, for example 12 to 24.
        vp.setZoom(0x0200);
        try {
            assertEquals(2 * size, vp.getPilotComponent().getFont().getSize());
            vp.setZoom(0x0100);
            assertEquals(size, vp.getPilotComponent().getFont().getSize());
            vp.setZoom(0x0200);
            File f = new File(dir, "z.png");
            ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", f);
            base.renderContent(Poll.uri(f), null, "main");
            // The zoom stays set across a new render, so the 30x20 image is expected at 60 wide
            // with a preferred height of 40.
            Poll.until(() -> vp.getPilot() instanceof ice.pilots.image.ThePilot
                && ((ice.pilots.image.ThePilot) vp.getPilot()).getWidth() == 60
                && vp.getPilotComponent().getPreferredSize().height == 40);
        } finally {
            // Zoom is reset in finally because the viewport is shared with the other tests.
            vp.setZoom(0x0100);
        }
    }

    @Test
    void unsupportedContentShowsNotSupportedAndSavesTheContent() throws Exception {
        File pdf = write("doc.pdf", "%PDF-1.4 content");
        Vector hints = new Vector();
        // The listener stays on the shared viewport after this test ends.
        vp.addPropertyChangeListener(e -> { if (e.getPropertyName().equals("hint")) hints.add(((Hint) e.getNewValue()).getDescription()); });
        base.renderContent(Poll.uri(pdf), null, "main");
        Poll.until(() -> vp.getPilot() instanceof ice.pilots.notsupported.ThePilot && !hints.isEmpty());
        assertEquals("The content of type \"application/pdf\" is not supported", hints.get(0));

        Vector status = new Vector();
        vp.addPropertyChangeListener(e -> { if (e.getPropertyName().equals("statusLine")) status.add(e.getNewValue()); });
        Component c = vp.getPilotComponent();
        // a file that cannot be written (in a folder that is a file) is told on the status line;
        // the next click saves
        for (String folder : new String[] {"/doc.pdf/", "/saved/"}) {
            // The test expects a click at 20,65 on the not-supported component to open a
            // FileDialog proposing the content's own file name.
            EventQueue.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 20, 65, 1, false)));
            // A one-element array lets the polling lambda hand back the dialog it finds.
            FileDialog[] fd = new FileDialog[1];
            Poll.until(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof FileDialog && w.isShowing()) fd[0] = (FileDialog) w;
                }
                return fd[0] != null;
            });
            assertEquals("doc.pdf", fd[0].getFile());
            // as the user picks the file: on the event thread, once the dialog is up
            EventQueue.invokeAndWait(() -> {
                fd[0].setDirectory(dir.getPath() + folder);
                fd[0].setFile("copy.pdf");
                fd[0].setVisible(false);
            });
        }
        // The status messages gathered across both clicks must include the failed save into the
        // folder that is really a file.
        assertTrue(status.toString().contains("Save content failed: java.io.FileNotFoundException"), status.toString());
        File copy = new File(dir, "saved/copy.pdf");
        // The copy is written off the test thread, so the test waits until it reaches the source's
        // length before reading it.
        Poll.until(() -> copy.length() == pdf.length());
        assertEquals("%PDF-1.4 content", Files.readString(copy.toPath()));
    }

    @Test
    void loaderSendsRefererAndPostDataAndReadsTheType() throws Exception {
        // make performs the request on the calling thread, so the exception, type, stream and
        // recorded request can be read as soon as it returns.
        ContentLoader l = new ContentLoader(http("/form"), null);
        l.setReferer("http://from.example/");
        l.setPostData("a=1&b=2", null);
        l.make();
        assertNull(l.getException());
        assertEquals("text/plain; charset=utf-8", l.getContentType());
        // Setting post data makes the request a POST, and the Referer and body arrive as given.
        assertEquals("POST http://from.example/ a=1&b=2", request);
        assertEquals("served\n", new String(l.getInputStream().readAllBytes()));

        // A location with no scheme makes make store a MalformedURLException for getException to
        // return, rather than throwing it.
        ContentLoader bad = new ContentLoader("no location", null);
        bad.make();
        assertTrue(bad.getException() instanceof MalformedURLException);

        // with the type given, make is skipped and the pilot's read opens the connection
        base.renderContent(http("/typed"), "text/plain", "main");
        Poll.until(() -> "served\n".equals(shownText()));
    }

    @Test
    void aNewLoadStopsTheOneRunning() throws Exception {
        Vector ended = new Vector();
        // The loader is collected when a property change arrives with "end" as its new value and
        // the ContentLoader as its old value.
        vp.addPropertyChangeListener(e -> { if ("end".equals(e.getNewValue())) ended.add(((ContentLoader) e.getOldValue()).getLocation()); });
        base.renderContent(http("/slow"), null, "main");
        // After 300 ms the /slow request is underway, while the server still holds it for 1500 ms.
        Thread.sleep(300);
        // an id is taken where a name is asked
        base.renderContent(Poll.uri(write("b.txt", "after")), null, vp.getId());
        // Two seconds is longer than the server's delay, so by now the slow response would have
        // finished if its load had not been stopped.
        Thread.sleep(2000);
        assertEquals("after\n", shownText());
        assertFalse(ended.contains(http("/slow")));
        Vector all = new Vector();
        base.getAllViewports(all);
        // The id was used as the target without creating a second viewport.
        assertEquals(1, all.size());
    }

    @Test
    void historyGoesBackAndForward() throws Exception {
        base.renderContent(Poll.uri(write("h1.txt", "one")), null, "main");
        Poll.until(() -> "one\n".equals(shownText()));
        base.renderContent(Poll.uri(write("h2.txt", "two")), null, "main");
        Poll.until(() -> "two\n".equals(shownText()));
        assertTrue(base.canGoBack("main"));
        assertFalse(base.canGoForward("main"));
        base.goBack("main");
        Poll.until(() -> "one\n".equals(shownText()));
        assertTrue(base.canGoForward("main"));
        base.goForward("main");
        Poll.until(() -> "two\n".equals(shownText()));
        // Reloading is expected to leave the history unchanged, so forward is still unavailable
        // afterwards.
        base.reload("main");
        Poll.until(() -> "two\n".equals(shownText()));
        assertFalse(base.canGoForward("main"));
    }

    @Test
    void aboutPagesAndRelativeLocations() throws Exception {
        ContentLoader about = base.getUrlMaster().createLoader("about:");
        about.make();
        assertEquals("text/html", about.getContentType());
        assertTrue(new String(about.getInputStream().readAllBytes()).contains("<title>About:</title>"));
        ContentLoader blank = base.getUrlMaster().createLoader("about:blank");
        // The about:blank stream is read without calling make first.
        assertTrue(new String(blank.getInputStream().readAllBytes()).contains("Blank document"));

        UrlMaster m = base.getUrlMaster();
        // A relative name replaces the last path segment of the base: b.html becomes c.txt.
        assertEquals("http://h.example/a/c.txt", m.resolve("http://h.example/a/b.html", "c.txt"));
        // Locations that carry their own scheme come back unchanged.
        assertEquals("javascript:go()", m.resolve("http://h.example/", "javascript:go()"));
        assertEquals("about:blank", m.resolve("http://h.example/", "about:blank"));
    }

    @Test
    void factoryPicksThePilotByType() throws Exception {
        // A separate factory, unrelated to base, so the pilot-by-type mapping is tested on its
        // own.
        DefaultFactory f = new DefaultFactory();
        f.loadDefaultResources();
        // A type carrying a charset parameter still maps to the text pilot.
        assertTrue(f.createPilot("text/plain; charset=utf-8") instanceof ice.pilots.text.ThePilot);
        for (String t : new String[] {"image/gif", "image/jpeg", "image/png"}) {
            assertTrue(f.createPilot(t) instanceof ice.pilots.image.ThePilot, t);
        }
        assertTrue(f.createPilot("application/java") instanceof ice.pilots.applet.ThePilot);
        // no pilot for the type
        assertTrue(f.createPilot("application/zip") instanceof ice.pilots.notsupported.ThePilot);
        assertTrue(base.isMimeTypeEnabled("text/html"));
        assertTrue(base.isMimeTypeEnabled("application/java"));
        assertFalse(base.isMimeTypeEnabled("application/zip"));
        // A null type counts as not enabled rather than failing.
        assertFalse(base.isMimeTypeEnabled(null));
        assertNull(base.getScripterForCodeLocation("http://h.example/"));
        assertNull(base.getScripterForCodeLocation("file:/tmp/x"));
        assertNotNull(f.createURLClassLoader(new java.net.URL[] {dir.toURI().toURL()}));
    }

    @Test
    void aViewportCallbackIsNoStormCallback() {
        // A separate StormBase, so replacing the callback leaves the shared one untouched, and it
        // is disposed at the end.
        StormBase b = new StormBase();
        b.setViewportCallback(new CallbackAdapter());
        // A CallbackAdapter set as the viewport callback is not returned by getCallback.
        assertNull(b.getCallback());
        b.dispose();
    }
}
