/*
 * Runs pages that load other pages and checks where the loaded content lands. Pages are written
 * into one temporary folder so their relative links find each other, and a helper reads the bounds
 * of each child viewport. Each test shows a page through Html4Kit, waits with Poll.until for
 * loading and layout on other threads, then drives mouse events or DOM changes and compares
 * bounds, the status line, the viewport's location or the requests a local server got.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import ice.storm.Poll;
import ice.storm.Viewport;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Pages that lead to more pages by themselves: frames, iframes, image maps and refresh. */
class FramesTest {
    /**
     * Made on first use and kept for every page, so a.html in one page finds the file written
     * beside it.
     */
    private static File dir;

    /** Writes the page into a folder of its own and returns its location. */
    static String page(String name, String html) throws Exception {
        if (dir == null) {
            dir = Files.createTempDirectory("frames").toFile();
            dir.deleteOnExit();
        }
        File f = new File(dir, name);
        f.deleteOnExit();
        Files.writeString(f.toPath(), html);
        return Poll.uri(f);
    }

    /** The places of the frames of the viewport, in the order of the page. */
    static Vector bounds(Viewport vp) {
        Vector v = new Vector();
        for (Enumeration e = vp.getChildren(); e.hasMoreElements(); ) {
            Component c = ((Viewport) e.nextElement()).getPilotComponent();
            // A frame with no component yet gives null, so a comparison with the expected bounds
            // fails until all are shown.
            v.add(c == null ? null : c.getBounds());
        }
        return v;
    }

    @Test
    void framesTakeTheirRowsAndColsTheirDividersMoveThemAndThePaneComesBack() throws Exception {
        ThePilot pilot = Html4Kit.show("<p>frames", 400);
        Viewport vp = pilot.getPilotViewport();
        String a = page("a.html", "<p>a");
        Vector onload = new Vector();
        // At each load event that passes the tag check, records whether every frame already has a
        // body; the test expects just one such event, with true.
        pilot.addPersistentDOMEventListener("load", e -> {
            if (((DNode) e.getTarget()).tagId != 34) return;
            boolean loaded = true;
            for (Enumeration f = vp.getChildren(); f.hasMoreElements(); )
                loaded &= ((ThePilot) ((Viewport) f.nextElement()).getPilot()).getDDocument().getDBody() != null;
            onload.add(loaded);
        }, true);
        // Rows of 100 and the rest with 4 pixel borders; the inner cols are 25%, one share and two
        // shares of what is left.
        Html4Kit.base.renderContent(page("set.html", "<frameset rows='100,*' border=4><frame src=a.html noresize>"
            + "<frameset id=in cols='25%,*,2*'><frame src=a.html><frame src=a.html><frame src=a.html>"
            + "</frameset></frameset>"), null, "main");
        Container c = vp.getContainer();
        Insets in = c.getInsets();
        int w = c.getWidth() - in.left - in.right, h = c.getHeight() - in.top - in.bottom;
        // the columns share the width less two borders: 25 %, then a third and two thirds of the rest
        int cw = w - 8, l = cw / 4, m = (cw - l) / 3, y = in.top + 104;
        Vector sizes = new Vector();
        sizes.add(new Rectangle(in.left, in.top, w, 100));
        sizes.add(new Rectangle(in.left, y, l, h - 104));
        // Each column starts 4 pixels past the one before, leaving room for the border.
        sizes.add(new Rectangle(in.left + l + 4, y, m, h - 104));
        sizes.add(new Rectangle(in.left + l + m + 8, y, cw - l - m, h - 104));
        Poll.until(() -> sizes.equals(bounds(vp)));
        Poll.until(() -> onload.size() == 1);
        assertEquals(true, onload.get(0));
        // the divider between the first two columns follows the mouse
        Component d = c.getComponentAt(in.left + l + 2, y + 10);
        assertTrue(d instanceof Canvas);
        // A 30 pixel drag widens the first column and moves and narrows the second, leaving the
        // third as it was; the bounds are compared at once, without polling.
        LayoutTest.mouse(d, MouseEvent.MOUSE_PRESSED, 2, 10);
        LayoutTest.mouse(d, MouseEvent.MOUSE_DRAGGED, 32, 10);
        ((Rectangle) sizes.get(1)).width += 30;
        ((Rectangle) sizes.get(2)).x += 30;
        ((Rectangle) sizes.get(2)).width -= 30;
        assertEquals(sizes, bounds(vp));
        // the one below the frame that is not to be resized does not
        d = c.getComponentAt(in.left + 10, in.top + 102);
        LayoutTest.mouse(d, MouseEvent.MOUSE_PRESSED, 10, 2);
        LayoutTest.mouse(d, MouseEvent.MOUSE_DRAGGED, 10, 52);
        assertEquals(sizes, bounds(vp));
        // new cols from a script
        DElement inner = (DElement) pilot.getDDocument().getElementById("in");
        EventQueue.invokeAndWait(() -> inner.setAttribute("cols", "50%,*"));
        // Two columns share one 4 pixel border, so each half is (w - 4) / 2, 202 when w is 408.
        assertEquals((w - 4) / 2, ((Rectangle) bounds(vp).get(1)).width);
        // a page in the frameset's place shows in the pane, alone
        Html4Kit.base.renderContent(a, null, "main");
        Poll.until(() -> a.equals(vp.getLocation()) && vp.getPilotComponent() != null
            && vp.getPilotComponent().getBounds().equals(new Rectangle(in.left, in.top, w, h)));
        assertEquals(1, c.getComponentCount());
    }

    @Test
    void theAreaUnderTheMouseShowsItsLinkAndAServerMapThePlace() throws Exception {
        ThePilot pilot = Html4Kit.show("<img id=i width=200 height=100 usemap='#m'><map name=m>"
            + "<area shape=rect coords='0,0,50,50' href=r.html><area shape=circle coords='100,50,20' href=c.html>"
            + "<area shape=poly coords='150,0,200,0,200,100' href=p.html><area shape=default href=d.html>"
            + "</map><p><a href=s.html><img id=s width=50 height=50 ismap></a>", 400);
        Viewport vp = pilot.getPilotViewport();
        Vector status = new Vector();
        vp.addPropertyChangeListener(e -> { if ("statusLine".equals(e.getPropertyName())) status.add(e.getNewValue()); });
        Component panel = ((Container) vp.getPilotComponent()).getComponent(0);
        Rectangle i = new Rectangle(), s = new Rectangle();
        ((InlineBox) Html4Kit.box(pilot, "i")).first.findBoundingBox(i);
        ((InlineBox) Html4Kit.box(pilot, "s")).first.findBoundingBox(s);
        // Offsets into the image: (10,10) is in the rect, (105,55) about 7 pixels from the
        // circle's centre, (190,10) inside the triangle whose left edge is at x 155 for y 10, and
        // (60,90) in none of them, so the default area.
        int[][] at = {{10, 10}, {105, 55}, {190, 10}, {60, 90}};
        String[] links = {"r.html", "c.html", "p.html", "d.html"};
        for (int k = 0; k < at.length; k++) {
            LayoutTest.mouse(panel, MouseEvent.MOUSE_MOVED, i.x + at[k][0], i.y + at[k][1]);
            assertEquals(pilot.getDDocument().resolveUrl(links[k]), status.lastElement());
        }
        // A server map appends the point inside the image as ?x,y.
        LayoutTest.mouse(panel, MouseEvent.MOUSE_MOVED, s.x + 5, s.y + 7);
        assertEquals(pilot.getDDocument().resolveUrl("s.html?5,7"), status.lastElement());
    }

    @Test
    void aRefreshLoadsItsPageUnlessTheViewportMovedOn() throws Exception {
        String next = page("next.html", "<p>next");
        Viewport vp = Html4Kit.show("<meta http-equiv=refresh content='2; url=" + next + "'>", 300).getPilotViewport();
        Poll.until(() -> next.equals(vp.getLocation()));
        // A page with a 1 second refresh is followed at once by another page, so after 1.5 seconds
        // the viewport must still be on the other page.
        Html4Kit.show("<meta http-equiv=refresh content='1; url=" + next + "'>", 300);
        String other = Html4Kit.show("<p>other", 300).getDDocument().getURL();
        Thread.sleep(1500);
        assertEquals(other, vp.getLocation());
    }

    @Test
    void aRefreshHeaderGoesWithItsPage() throws Exception {
        Vector got = new Vector();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            got.add(ex.getRequestURI().toString());
            if (ex.getRequestURI().getPath().equals("/a"))
                ex.getResponseHeaders().set("Refresh", "1; url=/b");
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(200, 1);
            ex.getResponseBody().write('x');
            ex.close();
        });
        server.start();
        Html4Kit.show("<p>", 300);
        Html4Kit.base.renderContent("http://127.0.0.1:" + server.getAddress().getPort() + "/a", null, "main");
        // Wait for both requests, then long enough for a further refresh to show up; the log must
        // stay at two.
        Poll.until(() -> got.size() == 2);
        Thread.sleep(2500);
        server.stop(0);
        assertEquals("[/a, /b]", got.toString());
    }

    @Test
    void anIframeShowsItsPageAtItsSizeAndANewSrc() throws Exception {
        String a = page("a.html", "<p>a"), b = page("b.html", "<p>b");
        ThePilot pilot = Html4Kit.show("<iframe id=f src='" + a + "' width=120 height=60></iframe>", 300);
        DElement f = (DElement) pilot.getDDocument().getElementById("f");
        // The iframe's painter is the embedded object holding the inner viewport.
        EmbeddedObject eo = (EmbeddedObject) pilot.objectPool.getNodePainter(f);
        // Wait until the page has loaded and shows at the 120 by 60 given in the attributes.
        Poll.until(() -> a.equals(eo.getLocation()) && eo.getPilotComponent() != null
            && eo.getPilotComponent().getParent().isShowing()
            && eo.getPilotComponent().getParent().getSize().equals(new Dimension(120, 60)));
        // A new src loads its page in the same object.
        EventQueue.invokeAndWait(() -> f.setAttribute("src", b));
        Poll.until(() -> b.equals(eo.getLocation()));
    }
}
