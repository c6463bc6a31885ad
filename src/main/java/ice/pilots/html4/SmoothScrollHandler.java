package ice.pilots.html4;

import ice.storm.DocPane;

/**
 * Scrolls in small steps instead of jumping: each step goes a quarter of the way left, at
 * least a pixel, until the pane is there.
 */
class SmoothScrollHandler extends ScrollHandler implements Runnable {
    /** Milliseconds between two steps. */
    static final int DELAY = 20;

    /** Where the pane is going while it moves. */
    private int toX, toY;
    private boolean moving;

    SmoothScrollHandler(ThePilot pilot) {
        super(pilot);
    }

    void scrollRequest(int x, int y) {
        toX = x;
        toY = y;
        if (!moving) {
            moving = true;
            run();
        }
    }

    /** Takes one step, and asks for the next unless the pane is there or can go no further. */
    public void run() {
        DocPane pane = pilot.getDocPane();
        if (pane == null || pilot.isDisposed()) {
            moving = false;
            return;
        }
        int x = pane.getScrollX(), y = pane.getScrollY();
        pane.setScrollPosition(x + step(toX - x), y + step(toY - y));
        if (pane.getScrollX() == x && pane.getScrollY() == y
            || pane.getScrollX() == toX && pane.getScrollY() == toY) {
            moving = false;
            return;
        }
        pilot.getStorm().runOnEventThreadLater(this, DELAY);
    }

    private static int step(int d) {
        return d / 4 != 0 ? d / 4 : d;
    }
}
