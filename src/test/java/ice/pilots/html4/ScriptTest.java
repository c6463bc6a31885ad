/*
 * Runs scripts in shown pages with a ScripterCallback that answers as a user would and records
 * what it was asked. The static fields are shared between the callback and the tests: confirm
 * stores its message and says no, errors are stored as source, line, column and line text, limit
 * is the maximum running time the callback hands out, and interrupts counts the times it was asked
 * to stop a script. The callback is set once before all tests, after a first show has created
 * Html4Kit.base.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import ice.storm.Poll;
import ice.storm.ScripterCallback;
import ice.storm.Viewport;

import java.awt.Color;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Scripts of pages shown in a window, run by the scripter the storm loads. */
class ScriptTest {
    static String asked;
    static String error;
    static long limit;
    static int interrupts;

    @BeforeAll
    static void answerAsTheUserWould() throws Exception {
        // Html4Kit.base is created by the first show, so a page is shown before the callback can
        // be set.
        Html4Kit.show("<p>", 300);
        Html4Kit.base.setScripterCallback(new ScripterCallback() {
            public boolean allowScriptClose(Viewport v, boolean allowByDefault) {
                return false;
            }

            public long getMaxScriptRunningTime() {
                // Read by the scripter; the endless-script test sets it to 200 only while its page
                // loads.
                return limit;
            }

            public boolean interruptLongRunningScript(Viewport v, long runningTime) {
                interrupts++;
                // Counts each call and answers that the script should stop.
                return true;
            }

            public void reportScriptError(Viewport v, boolean isWarning, String message, String source,
                                          int line, String lineText, int column) {
                error = source + ":" + line + ":" + column + ": " + lineText;
            }

            public void scriptAlert(Viewport v, String message) {
            }

            public boolean scriptConfirm(Viewport v, String message) {
                asked = message;
                // Saying no makes confirm return false to the script.
                return false;
            }

            public String scriptPrompt(Viewport v, String message, String defaultInput) {
                return null;
            }

            public void scriptPrint(Viewport v) {
            }
        });
    }

    @Test
    void whatAScriptWritesIsParsedInItsPlace() throws Exception {
        String code = "document.write('<b>' + (1 + 1) + '</b>')";
        ThePilot pilot = Html4Kit.show("<p>a<script>" + code + "</script>c", 300);
        // The written B is parsed right after the SCRIPT element and before "c".
        assertEquals("BODY*(P(\"a\",SCRIPT(\"" + code + "\"),B(\"2\"),\"c\"))",
                     Html4Kit.tree(pilot.getDDocument().getDBody()));
    }

    @Test
    void aHandlerThatReturnsFalseCancelsTheDefaultAction() throws Exception {
        DDocument doc = Html4Kit.show("<form id=f onsubmit=\"return confirm('Send?')\"><input type=submit></form>",
                                      300).getDDocument();
        DOMEvent e = doc.createDOMEvent(19, (DNode) doc.getElementById("f"));
        doc.processEvent(e);
        assertEquals("Send?", asked);
        // The handler returns what confirm gave, false, which cancels the event's default action.
        assertTrue(e.isDefaultCancelled());
    }

    @Test
    void aClickHandlerChangesThePageAsItIsDrawn() throws Exception {
        ThePilot pilot = Html4Kit.show("<p id=out>old</p><button id=b onclick=\"var p = document.getElementById('out');"
                                       + " p.firstChild.data = 'new'; p.style.color = 'red'\">B</button>", 300);
        DDocument doc = pilot.getDDocument();
        doc.processEvent(doc.createDOMEvent(1, (DNode) doc.getElementById("b")));
        assertEquals("new", doc.getElementById("out").getTextContent());
        // The script changes the style, and the new color shows only after a relayout, so both are
        // polled.
        Poll.until(() -> pilot.getCSSLayout().isLayoutValid() && Color.red.equals(Html4Kit.box(pilot, "out").css.color));
        // CSS text set through the DOM restyles the page as well
        ((DElement) doc.getElementById("out")).getStyle().setCssText("color: blue");
        Poll.until(() -> pilot.getCSSLayout().isLayoutValid() && Color.blue.equals(Html4Kit.box(pilot, "out").css.color));
    }

    @Test
    void aTitleSetByAScriptIsMadeWhenMissingAndReachesTheWindow() throws Exception {
        ThePilot pilot = Html4Kit.show("<p id=p onclick=\"document.title = 'New'\">", 300);
        Viewport vp = pilot.getPilotViewport();
        Vector titles = new Vector();
        vp.addPropertyChangeListener(e -> { if ("title".equals(e.getPropertyName())) titles.add(e.getNewValue()); });
        DDocument doc = pilot.getDDocument();
        doc.processEvent(doc.createDOMEvent(1, (DNode) doc.getElementById("p")));
        // The page has no title, so setting document.title makes a TITLE in the head.
        assertEquals("HEAD(TITLE(\"New\"))", Html4Kit.tree(doc.getHead()));
        assertEquals("[New]", titles.toString());
    }

    @Test
    void anErrorIsReportedWithItsPlaceAndThePageStillShows() throws Exception {
        ThePilot pilot = Html4Kit.show("<p>x</p>\n<script>\nvar a = 1;\nvar = 2;\n</script><p id=after>", 300);
        assertEquals(pilot.getPilotViewport().getLocation() + ":3:6: var = 2;", error);
        assertNotNull(pilot.getDDocument().getElementById("after"));
    }

    @Test
    void anEndlessScriptStopsWhenTheUserSaysSo() throws Exception {
        // A 200 ms limit makes the scripter ask the callback once about the endless loop; it is
        // reset to 0 so later pages run without that limit.
        limit = 200;
        ThePilot pilot = Html4Kit.show("<script>while (true) {}</script><p id=after>", 300);
        limit = 0;
        assertEquals(1, interrupts);
        assertNotNull(pilot.getDDocument().getElementById("after"));
    }
}
