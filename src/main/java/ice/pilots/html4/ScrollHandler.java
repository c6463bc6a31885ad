package ice.pilots.html4;

/**
 * Scrolls the document for keys and for requests to show a point.
 */
class ScrollHandler {
    ThePilot pilot;

    ScrollHandler(ThePilot pilot) {
        this.pilot = pilot;
    }

    boolean scrollRequest(int keyCode) { throw new UnsupportedOperationException("GAP: scrolling"); }
    void scrollRequest(int x, int y) { throw new UnsupportedOperationException("GAP: scrolling"); }
}
