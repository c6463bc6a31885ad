/*
 * Tests that show pages in a window through Html4Kit.show and check what layout made of them: box
 * sizes and places, screen pixels, image sizes, line breaks, tables, floats, hit testing, and link
 * hovering and clicking. Each test gives HTML and a pane width, and show returns once layout is
 * valid, so boxes can be read right away; anything that changes later, such as images loading, is
 * waited for with Poll.until. Sizes are mostly derived from FontMetrics of a 10px monospace font
 * rather than fixed pixels. The text and mouse helpers are also used by NavigationTest.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import ice.storm.Poll;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Pages laid out and used in a window, as the browser shows them. */
class LayoutTest {
    /** The text box of the text that element id holds first. */
    static CSSBox text(ThePilot pilot, String id) {
        // The element's box is a BlockBox or an InlineBox, and the first child box of either is
        // the text box; any other box type throws ClassCastException.
        CSSBox box = Html4Kit.box(pilot, id);
        return box instanceof BlockBox ? ((BlockBox) box).first : ((InlineBox) box).first;
    }

    @Test
    void aPageIsPaintedInItsWindowOnceLaidOut() throws Exception {
        ThePilot pilot = Html4Kit.show("<body bgcolor=#ff0000><p>red</p>", 300);
        Component pane = pilot.getPilotViewport().getPilotComponent();
        Robot robot = new Robot();
        // Painting can come after show returns, so the screen pixel is polled; 0xffff0000 is
        // opaque red with its alpha byte, the bgcolor, read at a point inside the pane below the
        // paragraph.
        Poll.until(() -> {
            Point p = pane.getLocationOnScreen();
            return robot.getPixelColor(p.x + 150, p.y + 200).getRGB() == 0xffff0000;
        });
    }

    @Test
    void imagesTakeTheirSizeOnceLoadedAndABrokenOneItsText() throws Exception {
        File png = File.createTempFile("img", ".png");
        png.deleteOnExit();
        // A 30x20 image; h sets only height=40, so its width keeps the ratio: 30 * 40 / 20 = 60.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        ThePilot pilot = Html4Kit.show("<img id=i src='" + png.toURI() + "'><img id=h height=40 src='"
            + png.toURI() + "'><img id=b src='nope.png' alt='gone away'>", 300);
        CSSBox i = ((InlineBox) Html4Kit.box(pilot, "i")).first;
        CSSBox h = ((InlineBox) Html4Kit.box(pilot, "h")).first;
        Poll.until(() -> i.width == 30 && i.height == 20 && h.width == 60);
        CSSBox b = ((InlineBox) Html4Kit.box(pilot, "b")).first;
        // The broken image takes the room of its alt text, measured in its own font, plus some
        // more.
        assertTrue(b.width > b.css.getFontMetrics().stringWidth("gone away"));
        // a new source, after an image that loaded or failed, gives its own size
        File wide = File.createTempFile("img", ".png");
        wide.deleteOnExit();
        ImageIO.write(new BufferedImage(50, 10, BufferedImage.TYPE_INT_RGB), "png", wide);
        // Both the loaded image i and the broken image b get the 50x10 source, so both states must
        // drop their old size.
        for (String id : new String[] {"i", "b"})
            ((DElement) pilot.getDDocument().getElementById(id)).setAttribute("src", wide.toURI().toString());
        Poll.until(() -> pilot.getCSSLayout().isLayoutValid() && ((InlineBox) Html4Kit.box(pilot, "i")).first.width == 50
            && ((InlineBox) Html4Kit.box(pilot, "b")).first.width == 50 && ((InlineBox) Html4Kit.box(pilot, "b")).first.height == 10);
        // and a width set later scales it
        ((DElement) pilot.getDDocument().getElementById("i")).setAttribute("width", "100");
        // Setting only width=100 keeps the ratio of the 50x10 source: height 10 * 100 / 50 = 20.
        Poll.until(() -> pilot.getCSSLayout().isLayoutValid() && ((InlineBox) Html4Kit.box(pilot, "i")).first.width == 100
            && ((InlineBox) Html4Kit.box(pilot, "i")).first.height == 20);
    }

    @Test
    void linesBreakAtTheWidthOfTheirBlockAndAtBreaks() throws Exception {
        ThePilot pilot = Html4Kit.show("<style>p { font: 10px monospace; margin: 0; text-align: right }</style>"
            + "<p id=p>aaa bbb ccc ddd eee <b id=b>fff</b><br><span id=g>g</span></p>", 300);
        BlockBox p = (BlockBox) Html4Kit.box(pilot, "p");
        FontMetrics fm = p.css.getFontMetrics();
        // In a monospace font every character is as wide as 'a', so c measures any run of text.
        int c = fm.charWidth('a');
        // the paragraph is as wide as the pane less the body's margins
        assertEquals(300 - 16, p.width);
        // narrowed to eight characters: "aaa bbb ", "ccc ddd ", "eee fff" and its break, "g"
        p.css.width = 8 * c;
        // Setting css.width directly does not relayout by itself, so layout is called here
        // synchronously with the pane size.
        pilot.getCSSLayout().layout(300, 400);
        assertEquals(12, p.sizeLines);
        Rectangle f = new Rectangle(), g = new Rectangle(), a = new Rectangle();
        text(pilot, "b").findBoundingBox(f);
        text(pilot, "g").findBoundingBox(g);
        p.first.findBoundingBox(a);
        assertEquals(3 * c, f.width);
        // The first text box a gives the top of the first line; "fff" is on the third line, two
        // line heights lower, and "g" on the fourth, after the break.
        assertEquals(a.y + 2 * fm.getHeight(), f.y);
        assertEquals(a.y + 3 * fm.getHeight(), g.y);
        // aligned to the right edge of the content
        assertEquals(8 + 7 * c, g.x);
        assertEquals(8 + 5 * c, f.x);
        assertEquals(8 + 8 * c, a.x + a.width);
    }

    /** Sends the panel a mouse event of the given id at (x, y), as AWT does. */
    static void mouse(Component c, int id, int x, int y) throws Exception {
        // invokeAndWait dispatches on the AWT event thread and returns only after handling, so the
        // test sees its effects at once; moves carry no button mask, the other ids carry button 1
        // down.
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
        // Two pixels in from the left of the link text, at half its height, so the point lies
        // inside the link.
        int x = r.x + 2, y = r.y + r.height / 2;
        mouse(panel, MouseEvent.MOUSE_ENTERED, x, y);
        mouse(panel, MouseEvent.MOUSE_MOVED, x, y);
        // The status line shows the href resolved against the page's own location, not the raw
        // "two.html".
        String two = pilot.getDDocument().resolveUrl("two.html");
        assertEquals(two, status.lastElement());
        // The page is a temporary file, so the resolved link is a file URL; writing that file
        // first lets the click's load succeed.
        File file = new File(new URL(two).getPath());
        file.deleteOnExit();
        Files.writeString(file.toPath(), "two");
        mouse(panel, MouseEvent.MOUSE_PRESSED, x, y);
        mouse(panel, MouseEvent.MOUSE_RELEASED, x, y);
        Poll.until(() -> two.equals(vp.getLocation()));
    }

    @Test
    void tableColumnsTakeTheirWidthsFromCellsAndSpans() throws Exception {
        // cellspacing and cellpadding are 0, so each cell box is as wide as its column.
        ThePilot pilot = Html4Kit.show("<table cellspacing=0 cellpadding=0 style='font: 10px monospace'>"
            + "<tr><td id=a colspan=2>aaaaaaaaaaaaaaaaaaaa</td></tr><tr><td id=b width=30>b</td>"
            + "<td id=c rowspan=2>c<br>c<br>c</td></tr><tr><td id=d>d</td></tr></table>", 400);
        CSSBox a = Html4Kit.box(pilot, "a"), b = Html4Kit.box(pilot, "b"), c = Html4Kit.box(pilot, "c");
        int cw = a.css.getFontMetrics().charWidth('a'), lh = a.css.getFontMetrics().getHeight();
        // a spans both columns with 20 characters; b's column is fixed at 30, so c's column gets
        // the rest, 20 * cw - 30, and starts at 30.
        assertEquals(20 * cw, a.width);
        assertEquals(30, b.width);
        assertEquals(20 * cw - 30, c.width);
        assertEquals(30, c.ox);
        // c spans two rows and holds three lines; row two needs one line for b, so the extra
        // height falls to row three and d is two line heights tall.
        assertEquals(3 * lh, c.height);
        assertEquals(2 * lh, Html4Kit.box(pilot, "d").height);
    }

    @Test
    void floatsTakeRoomFromLinesUntilCleared() throws Exception {
        ThePilot pilot = Html4Kit.show("<p style='font: 10px monospace; margin: 0'><img align=left width=30"
            + " height=40 src=none.png><span id=s>aa bb</span><br clear=left><span id=t>after</span>", 400);
        Rectangle s = new Rectangle(), t = new Rectangle();
        text(pilot, "s").findBoundingBox(s);
        text(pilot, "t").findBoundingBox(t);
        // beside the float, past the pixel its place on the line takes
        assertEquals(8 + 30 + 1, s.x);
        // clear=left moves "after" below the 40px float, back to the body's left margin of 8.
        assertEquals(8, t.x);
        assertEquals(8 + 40, t.y);
    }

    @Test
    void positionedBoxesAreHitInZIndexOrder() throws Exception {
        ThePilot pilot = Html4Kit.show("<div id=a style='position: absolute; left: 10px; top: 10px; width: 50px;"
            + " height: 50px; z-index: 2'>a</div><div id=b style='position: absolute; left: 30px; top: 30px;"
            + " width: 50px; height: 50px; z-index: 1'>b</div><p id=r style='position: relative; left: 100px'>r</p>", 400);
        Point p = new Point();
        // At (40, 40) a (10 to 60) and b (30 to 80) overlap and a wins by its higher z-index; at
        // (70, 70) only b is there.
        assertSame(Html4Kit.box(pilot, "a"), pilot.getCSSLayout().getBoxAt(40, 40, 0, 0, p));
        assertSame(Html4Kit.box(pilot, "b"), pilot.getCSSLayout().getBoxAt(70, 70, 0, 0, p));
        Rectangle r = new Rectangle();
        Html4Kit.box(pilot, "r").findBoundingBox(r);
        // The relative offset of 100 is added to the body margin of 8.
        assertEquals(108, r.x);
    }
}
