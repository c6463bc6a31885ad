package ice.storm;

import java.awt.Graphics;

/**
 * Lays out a pilot's content in pages and prints them one by one.
 */
public interface StormPrinter {
    void setPageSize(int width, int height);

    void setZoom(int zoom);

    int getZoom();

    /** Lays out the next page; false when there is none. */
    boolean layoutNextPage();

    void printPage(Graphics g);

    void dispose();
}
