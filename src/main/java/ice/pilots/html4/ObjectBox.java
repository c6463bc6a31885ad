package ice.pilots.html4;

/**
 * The box that shows an object painter: an image, form control, embedded viewport or scroller.
 */
class ObjectBox extends CSSBox {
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
}
