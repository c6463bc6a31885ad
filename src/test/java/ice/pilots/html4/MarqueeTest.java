/*
 * Checks that a marquee keeps moving while its page is shown, also across making and disposing a
 * printer for a print style that hides it, and stops once another page replaces it in the same
 * viewport.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import ice.storm.Poll;
import ice.storm.StormPrinter;

import org.junit.jupiter.api.Test;

class MarqueeTest {
    @Test
    void aMarqueeMovesUntilItsPageGoesAwayAndPrintingLeavesItMoving() throws Exception {
        ThePilot pilot = Html4Kit.show("<style>@media print { marquee { display: none } }</style><marquee id=m"
            + " behavior=alternate scrollamount=35 scrolldelay=100 width=100>news</marquee>", 300);
        MarqueeObjectPainter m = (MarqueeObjectPainter) pilot.objectPool.getNodePainter(
            (DNode) pilot.getDDocument().getElementById("m"));
        // it goes from the right side to the left one and turns back there
        Poll.until(() -> m.pos == 0);
        Poll.until(() -> m.pos > 0);
        // Creating a printer lays the page out for print, where the marquee is hidden; the poll
        // after dispose shows the on-screen animation still runs.
        StormPrinter printer = pilot.createPrinter();
        printer.setPageSize(200, 300);
        printer.dispose();
        int x = m.pos;
        Poll.until(() -> m.pos != x);
        Html4Kit.show("<p>next</p>", 300);
        int y = m.pos;
        // Three times the 100 ms scrolldelay; an unchanged pos shows the painter of the page left
        // behind no longer moves.
        Thread.sleep(300);
        assertEquals(y, m.pos);
    }
}
