package ice.pilots.html4;

import java.awt.Color;
import java.awt.Point;

/**
 * The box that shows an object painter: an image, form control, embedded viewport or scroller.
 */
public class ObjectBox extends CSSBox {
    private ObjectPainter painter;

    ObjectBox(ObjectPainter painter, CSSLayout layout) {
        super(layout);
        this.painter = painter;
    }

    ObjectPainter getObjectPainter() {
        return painter;
    }

    DNode getDomNode(int x, int y) { throw new UnsupportedOperationException("GAP: layout"); }
    void onBoxFocusChange(DNode area, int eventType) { throw new UnsupportedOperationException("GAP: focus"); }
    void updatePainterColors() { throw new UnsupportedOperationException("GAP: painting"); }

    /** Adds the box's position in the document to p. */
    public void findAbsolutePosition(Point p) { throw new UnsupportedOperationException("GAP: layout"); }

    /** Tells whether the box is shown: visible and laid out. */
    public boolean checkIfVisible() { throw new UnsupportedOperationException("GAP: layout"); }

    public Color getBackgroundColor() { throw new UnsupportedOperationException("GAP: painting"); }

    /** The scroll box the object shows, when it is a scroller, or null. */
    public ScrollBox getScrollBox() { throw new UnsupportedOperationException("GAP: scrolling"); }
}
