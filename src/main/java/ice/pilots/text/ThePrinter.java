/*
 * Splits the pilot's text lines into pages and prints them. setPageSize measures line height with
 * the default font, counts the lines, and resets paging. layoutNextPage then moves a window of
 * linesPerPage lines, and printPage draws that window. The order needed is setPageSize once, then
 * layoutNextPage before each printPage.
 */
package ice.pilots.text;

import ice.storm.StormPrinter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.util.Vector;

/**
   Prints essential text
   
 */
public class ThePrinter implements StormPrinter {
    private int textWidth;
    private int textHeight;
    private int zoom = 256;
    private ThePilot pilot = null;

    /**
     * -1 means no page has been laid out since setPageSize.
     */
    private int pageEnd = -1;
    private int pageStart;
    private int lineHeight;
    private int ascent;
    private int linesPerPage;
    private int lineCount;

    ThePrinter(ThePilot pilot) {
        this.pilot = pilot;
    }

    public void setPageSize(int width, int height) {
        // Leaves 20 pixels of width and 10 of height as margin.
        textWidth = width - 20;
        textHeight = height - 10;

        Font font = ThePilot.getDefaultFont();
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        FontMetrics metrics = toolkit.getFontMetrics(font);
        lineHeight = metrics.getHeight();
        ascent = metrics.getAscent();
        // Integer division drops a partial line. For example, height 810 gives textHeight 800, and
        // with lineHeight 16 that is 50 lines per page.
        linesPerPage = textHeight / lineHeight;
        pageEnd = -1;
        pageStart = 0;
        // The pilot's lines must already exist, so parse has to run first.
        lineCount = pilot.getLines().size();
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public int getZoom() {
        return zoom;
    }

    public boolean layoutNextPage() {
        if (pageEnd == -1) {
            pageStart = 0;
            pageEnd = linesPerPage;
        } else if (pageEnd < lineCount) {
            pageStart = pageEnd;
            pageEnd += linesPerPage;
        } else {
            return false;
        }

        return true;
    }

    public void printPage(Graphics graphics) {
        graphics.setColor(Color.black);
        graphics.setFont(ThePilot.getDefaultFont());

        Vector lines = pilot.getLines();
        int linesOnPage = linesPerPage;

        // The last page is cut short: 120 lines starting at 100 leaves 20.
        if (pageStart + linesOnPage > lineCount) {
            linesOnPage = lineCount - pageStart;
        }

        // The first baseline sits one ascent below the top, and each line is drawn at x=10.
        for (int i = 0, y = ascent; i < linesOnPage; i++, y += lineHeight) {
            String line = (String) lines.elementAt(pageStart + i);
            graphics.drawString(line, 10, y);
        }
    }

    public void dispose() {
    }
}
