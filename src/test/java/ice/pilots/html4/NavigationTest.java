/*
 * Drives a shown page with key and mouse events sent on the AWT event thread and checks focus
 * order, directional focus, scrolling, find, copying the selection and clicks inside a scrolling
 * box. The static block sets two system properties when the class is initialized, turning on
 * arrow-key focus movement and smooth scrolling. The key helper sends keys to the focused
 * control's component when there is one, else to the pilot's panel, the way keyboard focus would
 * route them. Several tests write the target file of a link before following it so the load can
 * finish.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import ice.storm.DocPane;
import ice.storm.Poll;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.AdjustmentEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Moving about a shown page with the keyboard and the mouse, and finding text in it. */
class NavigationTest {
    static {
        System.setProperty("ice.browser.directionFocus", "true");
        System.setProperty("ice.browser.scroll", "smooth");
    }

    static Component panel(ThePilot pilot) {
        // The panel that takes mouse and key events is the first child of the pilot's component.
        return ((Container) pilot.getPilotViewport().getPilotComponent()).getComponent(0);
    }

    /** Presses and releases the key where the keyboard is: the focused control, else the panel. */
    static void key(ThePilot pilot, int code, int modifiers) throws Exception {
        DNode focused = pilot.getCSSLayout().getFocusManager().getFocusedElement();
        // A focused form control is painted by its own component, which must get the key; a
        // focused link has no component, so the panel gets it.
        Object c = focused == null ? null : pilot.getView().getNodePainter(focused);
        Component to = c instanceof Component ? (Component) c : panel(pilot);
        EventQueue.invokeAndWait(() -> {
            for (int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED})
                to.dispatchEvent(new KeyEvent(to, id, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED));
        });
    }

    static String focusedId(ThePilot pilot) {
        DNode focused = pilot.getCSSLayout().getFocusManager().getFocusedElement();
        // "-" marks that nothing has the focus.
        return focused == null ? "-" : ((DElement) focused).getAttribute("id");
    }

    @Test
    void tabGoesByTabindexThenByTheDocumentAndEnterFollowsTheLinkFocused() throws Exception {
        ThePilot pilot = Html4Kit.show("<a id=a href=next.html>a</a> <input id=b tabindex=2> <input id=c tabindex=1>"
            + " <select id=d><option>o</select> <a id=e href=x tabindex=-1>e</a> <textarea id=f></textarea>", 400);
        // Tab past the last element tells the focus exit handler, which leaves the focus here
        Vector exits = new Vector();
        DefaultActionHandler handler = (DefaultActionHandler) pilot.getDefaultEventHandler();
        handler.setFocusExitHandler(code -> { exits.add(code); return false; });
        String order = "";
        // Six Tabs give c (tabindex 1), b (tabindex 2), then a, d and f in document order,
        // skipping e with tabindex -1; the sixth leaves f, calls the exit handler with KEY_TAB and
        // leaves nothing focused, and Shift+Tab returns to f.
        for (int i = 0; i < 6; i++) {
            key(pilot, KeyEvent.VK_TAB, 0);
            order += focusedId(pilot);
        }
        key(pilot, KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK);
        order += focusedId(pilot);
        assertEquals("cbadf-f", order);
        assertEquals("[" + DefaultActionHandler.KEY_TAB + "]", exits.toString());
        handler.setFocusExitHandler(null);
        // Without the exit handler, two Shift+Tabs from f go back through d to the link a, which
        // Enter then follows.
        key(pilot, KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK);
        key(pilot, KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK);
        String next = pilot.getDDocument().resolveUrl("next.html");
        File file = new File(new URL(next).getPath());
        file.deleteOnExit();
        Files.writeString(file.toPath(), "<a href=x>x</a>");
        key(pilot, KeyEvent.VK_ENTER, 0);
        Poll.until(() -> next.equals(pilot.getPilotViewport().getLocation()) && pilot.getCSSLayout().isLayoutValid());
        // the focus of the page left stays behind
        assertEquals("-", focusedId(pilot));
    }

    @Test
    void arrowsMoveTheFocusToTheNearestElementThatWay() throws Exception {
        ThePilot pilot = Html4Kit.show("<input id=a> <a id=b href=x>b</a><br><input id=c size=5> <input id=d>", 500);
        String order = "";
        // Down focuses a, Right goes to the link b beside it, Down goes to d below b rather than
        // c, Left goes to c and Up back to a.
        for (int code : new int[] {KeyEvent.VK_DOWN, KeyEvent.VK_RIGHT, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_UP}) {
            key(pilot, code, 0);
            order += focusedId(pilot);
        }
        assertEquals("abdca", order);
    }

    @Test
    void pageDownScrollsByThePaneHeight() throws Exception {
        ThePilot pilot = Html4Kit.show("<p>line</p>".repeat(100), 300);
        key(pilot, KeyEvent.VK_PAGE_DOWN, 0);
        DocPane pane = pilot.getDocPane();
        // Smooth scrolling moves the pane over time, so the position is polled until it reaches
        // one pane height.
        Poll.until(() -> pane.getScrollY() == pane.getPaneHeight());
    }

    @Test
    void findGoesForwardAndBackAndTellsWhenThereIsNoMore() throws Exception {
        ThePilot pilot = Html4Kit.show("<p>One word,\n  <b>two</b> Words.</p><p style='margin-top: 2000px'>last word</p>"
            + "<script>word</script>", 300);
        Search search = pilot.getSearch();
        // The search ignores case by default and matches across the end of the bold element.
        assertTrue(search.find("two words"));
        assertEquals("two Words", pilot.getSelectedText());
        assertTrue(search.find("word"));
        assertTrue(search.find("word"));
        assertTrue(pilot.getDocPane().getScrollY() > 1000);
        assertFalse(search.find("word"));
        search.backward = true;
        search.matchCase = true;
        // With matchCase, searching back from the last match skips "Words" and lands in the first
        // text node, whose blanks show collapsed to "One word, " with the match at offset 4.
        assertTrue(search.find("word"));
        assertEquals("One word, ", pilot.getCSSLayout().selection.startContainer.getNodeValue());
        assertEquals(4, pilot.getCSSLayout().selection.startOffset);
        assertFalse(pilot.getSearch().find("missing"));
    }

    @Test
    void copiedTextBreaksItsLinesBetweenBlocksAndAtBreaks() throws Exception {
        ThePilot pilot = Html4Kit.show("<p id=a>alpha bravo charlie delta</p>\n<p id=b>second paragraph</p>"
            + "<div id=d>first<br>second</div>", 300);
        DDocument doc = pilot.getDDocument();
        DNode a = (DNode) doc.getElementById("a"), d = (DNode) doc.getElementById("d");
        // Offset 12 in a's text is after "alpha bravo "; d.first.next.next is the text after the
        // BR, and offset 6 ends "second".
        pilot.getCSSLayout().selection.setRange(a.first, 12, d.first.next.next, 6);
        key(pilot, KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK);
        assertEquals("charlie delta\nsecond paragraph\nfirst\nsecond",
                     Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        Rectangle r = new Rectangle(), q = new Rectangle();
        LayoutTest.text(pilot, "a").findBoundingBox(r);
        LayoutTest.text(pilot, "b").findBoundingBox(q);
        FontMetrics fm = LayoutTest.text(pilot, "a").css.getFontMetrics();
        // The points go from after "second" in b back to after "alpha bravo" in a, one pixel past
        // each; the selection is ordered by document, so the copy starts at "charlie".
        pilot.getCSSLayout().setSelection(q.x + fm.stringWidth("second") + 1, q.y + 2,
                                          r.x + fm.stringWidth("alpha bravo") + 1, r.y + 2, 0, 0);
        key(pilot, KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK);
        assertEquals("charlie delta\nsecond", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    void aLinkScrolledToInAnOverflowBoxIsFollowedOnAClick() throws Exception {
        ThePilot pilot = Html4Kit.show("<div id=s style='overflow: scroll; width: 200px; height: 80px'>"
            + "<p style='height: 300px'>top</p><a id=a href=in.html>in</a></div>", 400);
        // The scroller is a container whose child 1 is its scrollbar and child 2 the content being
        // clicked.
        Container scroller = (Container) pilot.getView().getNodeScroller((DNode) pilot.getDDocument().getElementById("a"));
        Scrollbar bar = (Scrollbar) scroller.getComponent(1);
        EventQueue.invokeAndWait(() -> {
            // Setting the value alone sends no event, so an adjustment event is dispatched to make
            // the box scroll.
            bar.setValue(bar.getMaximum());
            bar.dispatchEvent(new AdjustmentEvent(bar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, bar.getValue()));
        });
        Rectangle r = new Rectangle();
        LayoutTest.text(pilot, "a").findBoundingBox(r);
        String in = pilot.getDDocument().resolveUrl("in.html");
        File file = new File(new URL(in).getPath());
        file.deleteOnExit();
        Files.writeString(file.toPath(), "in");
        // The bounding box is in unscrolled coordinates, so the scroll value is subtracted to hit
        // the link where it now shows.
        FormTest.click(scroller.getComponent(2), r.x + 2, r.y - bar.getValue() + 2);
        Poll.until(() -> in.equals(pilot.getPilotViewport().getLocation()));
    }

    @Test
    void aPointPastTheEndOfALineHitsNothingOnTheLinesAfter() throws Exception {
        ThePilot pilot = Html4Kit.show("<p id=p>short<br><input></p>", 400);
        Rectangle r = new Rectangle();
        LayoutTest.text(pilot, "p").findBoundingBox(r);
        // A point 60px past the end of "short" on its own line hits the paragraph itself, not the
        // input on the line below.
        assertSame(Html4Kit.box(pilot, "p"), pilot.getCSSLayout().getBoxAt(r.x + r.width + 60, r.y + 2, 0, 0, new Point()));
    }
}
