package ice.pilots.html4;

/**
 * A block with overflow: scroll, shown in the flow through its ObjectBox.
 */
class ScrollBox extends BlockBox {
    ScrollBox(DElement e, CSSAttribs css, CSSLayout layout, byte layoutMode) {
        super(e, css, layout, layoutMode);
    }

    ObjectBox getObjectBox() { throw new UnsupportedOperationException("GAP: scrolling"); }
}
