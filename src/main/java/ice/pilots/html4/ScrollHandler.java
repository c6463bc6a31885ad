package ice.pilots.html4;

import ice.storm.DocPane;

import java.awt.Dimension;

/**
 * Scrolls the document for keys and for requests to show a point.
 */
class ScrollHandler {
    ThePilot pilot;

    ScrollHandler(ThePilot pilot) {
        this.pilot = pilot;
    }

    /** Pixels an arrow key scrolls. */
    static final int STEP = 20;

    /**
     * Scrolls for a key: Page Up and Down by the pane's height, Home and End to the top and
     * bottom, the arrows by a step. False when the pane did not move.
     */
    boolean scrollRequest(int keyCode) {
        DocPane pane = pilot.getDocPane();
        if (pane == null)
            return false;
        int x = pane.getScrollX(), y = pane.getScrollY();
        switch (keyCode) {
        case 33: y -= pane.getPaneHeight(); break;
        case 34: y += pane.getPaneHeight(); break;
        case 35: y = Integer.MAX_VALUE; break;
        case 36: y = 0; break;
        case 37: x -= STEP; break;
        case 38: y -= STEP; break;
        case 39: x += STEP; break;
        case 40: y += STEP; break;
        default: return false;
        }
        Dimension doc = pilot.getDocumentDimension(new Dimension());
        x = Math.max(0, Math.min(x, doc.width - pane.getPaneWidth()));
        y = Math.max(0, Math.min(y, doc.height - pane.getPaneHeight()));
        if (x == pane.getScrollX() && y == pane.getScrollY())
            return false;
        scrollRequest(x, y);
        return true;
    }

    /** Scrolls the pane to (x, y). */
    void scrollRequest(int x, int y) {
        DocPane pane = pilot.getDocPane();
        if (pane != null)
            pane.setScrollPosition(x, y);
    }
}
