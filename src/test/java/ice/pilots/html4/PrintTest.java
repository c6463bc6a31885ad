package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import ice.storm.StormPrinter;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** Pages printed as a program prints them, with the printer its viewport's pilot gives. */
class PrintTest {
    @Test
    void aLongPageIsCutBetweenLinesIntoPagesThatHoldEachLineOnce() throws Exception {
        // 14 lines, more than a page and less than two, each of its own blue; alone, and with a
        // block after them that asks for a new page, printed at 150 %
        for (String after : new String[] {"", "<div style='page-break-before: always; height: 30px; background: #00ff00'></div>"}) {
            StringBuilder html = new StringBuilder("<style>body { margin: 0 0 8px } p { margin: 0; padding-top: 10px;"
                + " font: 20px monospace }</style><h1>Lines</h1><p>");
            for (int i = 1; i <= 14; i++)
                html.append("<span style='background: #0000").append(String.format("%02x", 6 * i)).append("'>&nbsp;&nbsp;</span><br>");
            ThePilot pilot = Html4Kit.show(html.append("</p>").append(after).toString(), 300);
            DRange selection = pilot.getDDocument().getSelection();
            DElement body = pilot.getDDocument().getDBody();
            selection.setRange(body, 0, body, 1);
            StormPrinter printer = pilot.getPilotViewport().getPilot().createPrinter();
            printer.setPageSize(200, 300);
            if (!after.isEmpty())
                printer.setZoom(384);
            int[] pageOf = new int[15], rows = new int[15];
            int pages = 0, forced = -1;
            while (printer.layoutNextPage()) {
                BufferedImage page = new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB);
                Graphics g = page.getGraphics();
                printer.printPage(g);
                g.dispose();
                pages++;
                for (int y = 0; y < 300; y++) {
                    int rgb = page.getRGB(14, y) & 0xffffff;
                    if (rgb == 0x00ff00 && forced < 0)
                        forced = y;
                    if (rgb > 0 && rgb <= 0xff && rgb % 6 == 0) {
                        int line = rgb / 6;
                        if (pageOf[line] == 0)
                            pageOf[line] = pages;
                        assertEquals(pageOf[line], pages, "line " + line + " is cut");
                        rows[line]++;
                    }
                }
            }
            printer.dispose();
            // the page keeps its selection, and its changes no longer reach the printer
            assertEquals(body, selection.startContainer);
            body.setAttribute("bgcolor", "red");
            assertTrue(pages >= 2, "pages: " + pages);
            for (int i = 1; i <= 14; i++)
                assertEquals(rows[1], rows[i], "rows of line " + i);
            assertTrue(rows[1] >= 20);
            // no page is left blank; the block that asks for a new page stands at its top
            assertEquals(pages, pageOf[14] + (after.isEmpty() ? 0 : 1));
            if (!after.isEmpty())
                assertEquals(12, forced);
        }
    }
}
