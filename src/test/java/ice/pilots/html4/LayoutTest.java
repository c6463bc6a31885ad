package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import ice.storm.Poll;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Pages laid out and used in a window, as the browser shows them. */
class LayoutTest {
    /** The text box of the text that element id holds first. */
    static CSSBox text(ThePilot pilot, String id) {
        CSSBox box = Html4Kit.box(pilot, id);
        return box instanceof BlockBox ? ((BlockBox) box).first : ((InlineBox) box).first;
    }

    @Test
    void linesBreakAtTheWidthOfTheirBlockAndAtBreaks() throws Exception {
        ThePilot pilot = Html4Kit.show("<style>p { font: 10px monospace; margin: 0; text-align: right }</style>"
            + "<p id=p>aaa bbb ccc ddd eee <b id=b>fff</b><br><span id=g>g</span></p>", 300);
        BlockBox p = (BlockBox) Html4Kit.box(pilot, "p");
        FontMetrics fm = p.css.getFontMetrics();
        int c = fm.charWidth('a');
        // the paragraph is as wide as the pane less the body's margins
        assertEquals(300 - 16, p.width);
        // narrowed to eight characters: "aaa bbb ", "ccc ddd ", "eee fff" and its break, "g"
        p.css.width = 8 * c;
        pilot.getCSSLayout().layout(300, 400);
        assertEquals(12, p.sizeLines);
        Rectangle f = new Rectangle(), g = new Rectangle(), a = new Rectangle();
        text(pilot, "b").findBoundingBox(f);
        text(pilot, "g").findBoundingBox(g);
        p.first.findBoundingBox(a);
        assertEquals(3 * c, f.width);
        assertEquals(a.y + 2 * fm.getHeight(), f.y);
        assertEquals(a.y + 3 * fm.getHeight(), g.y);
        // aligned to the right edge of the content
        assertEquals(8 + 7 * c, g.x);
        assertEquals(8 + 5 * c, f.x);
        assertEquals(8 + 8 * c, a.x + a.width);
    }

    /** Sends the panel a mouse event of the given id at (x, y), as AWT does. */
    static void mouse(Component c, int id, int x, int y) throws Exception {
        EventQueue.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
            id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    @Test
    void aLinkShowsItsLocationAndAClickLoadsIt() throws Exception {
        ThePilot pilot = Html4Kit.show("<p>Go <a id=a href='two.html'>to two</a> now</p>", 300);
        Viewport vp = pilot.getPilotViewport();
        Vector status = new Vector();
        vp.addPropertyChangeListener(e -> { if ("statusLine".equals(e.getPropertyName())) status.add(e.getNewValue()); });
        Rectangle r = new Rectangle();
        text(pilot, "a").findBoundingBox(r);
        Component panel = ((Container) vp.getPilotComponent()).getComponent(0);
        int x = r.x + 2, y = r.y + r.height / 2;
        mouse(panel, MouseEvent.MOUSE_ENTERED, x, y);
        mouse(panel, MouseEvent.MOUSE_MOVED, x, y);
        String two = pilot.getDDocument().resolveUrl("two.html");
        assertEquals(two, status.lastElement());
        File file = new File(new URL(two).getPath());
        file.deleteOnExit();
        Files.writeString(file.toPath(), "two");
        mouse(panel, MouseEvent.MOUSE_PRESSED, x, y);
        mouse(panel, MouseEvent.MOUSE_RELEASED, x, y);
        Poll.until(() -> two.equals(vp.getLocation()));
    }
}
