package ice.pilots.html4;

import ice.storm.DocPane;

import java.awt.Rectangle;

/**
 * A focus manager that moves the focus with the arrow keys to the nearest element in that
 * direction: first among those in view, and, once the page cannot scroll further that way,
 * among all of the document's.
 */
class DirectionFocusManager extends FocusManager {
    DirectionFocusManager(DDocument doc, CSSLayout layout, ThePilot pilot) {
        super(doc, layout, pilot);
    }

    boolean localDFM(int keyCode) {
        return move(keyCode, true);
    }

    boolean globalDFM(int keyCode) {
        return move(keyCode, false);
    }

    /**
     * Focuses the element nearest to the focused one in the direction of the arrow key, the
     * gap across that direction counting double; without a focused element, nearest to the
     * edge of the view the key leaves from. False when there is none.
     */
    private boolean move(int keyCode, boolean inView) {
        DocPane pane = layout.docPane;
        if (pane == null || keyCode < DefaultActionHandler.KEY_LEFT
            || keyCode > DefaultActionHandler.KEY_DOWN)
            return false;
        Rectangle view = new Rectangle(pane.getScrollX(), pane.getScrollY(), pane.getPaneWidth(), pane.getPaneHeight());
        Rectangle from = new Rectangle();
        DNode focused = getFocusedElement();
        if (focused != null) {
            layout.theView.findBoundingBox(focused, from);
        } else {
            from.setBounds(view);
            if (keyCode == DefaultActionHandler.KEY_LEFT) from.x += view.width;
            if (keyCode == DefaultActionHandler.KEY_UP) from.y += view.height;
            if (keyCode == DefaultActionHandler.KEY_LEFT || keyCode == DefaultActionHandler.KEY_RIGHT)
                from.width = 0;
            else from.height = 0;
        }
        DElement best = null;
        int bestDistance = Integer.MAX_VALUE;
        Rectangle r = new Rectangle();
        for (int i = 0; i < elements.size(); i++) {
            DElement e = (DElement) elements.elementAt(i);
            if (e == focused)
                continue;
            r.setBounds(0, 0, 0, 0);
            layout.theView.findBoundingBox(e, r);
            if (r.isEmpty() || inView && !view.intersects(r))
                continue;
            // the gaps between the two boxes across and down, 0 where they overlap
            int gx = Math.max(0, Math.max(r.x - from.x - from.width, from.x - r.x - r.width));
            int gy = Math.max(0, Math.max(r.y - from.y - from.height, from.y - r.y - r.height));
            boolean ahead;
            switch (keyCode) {
            case DefaultActionHandler.KEY_LEFT: ahead = r.x + r.width <= from.x + from.width / 2; break;
            case DefaultActionHandler.KEY_UP: ahead = r.y + r.height <= from.y + from.height / 2; break;
            case DefaultActionHandler.KEY_RIGHT: ahead = r.x >= from.x + from.width / 2; break;
            default: ahead = r.y >= from.y + from.height / 2; break;
            }
            int d = keyCode == DefaultActionHandler.KEY_LEFT || keyCode == DefaultActionHandler.KEY_RIGHT
                ? gx + 2 * gy : gy + 2 * gx;
            if (ahead && d < bestDistance) {
                best = e;
                bestDistance = d;
            }
        }
        if (best == null)
            return false;
        setFocusedBox(best);
        return true;
    }
}
