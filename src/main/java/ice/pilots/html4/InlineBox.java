package ice.pilots.html4;

/**
 * The box of an inline element, and the wrapper of a replaced element's ObjectBox.
 */
class InlineBox extends CSSBox {
    CSSBox first, last;

    InlineBox(DElement e, CSSAttribs css, CSSLayout layout, byte layoutMode) {
        super(e, css, layout);
        throw new UnsupportedOperationException("GAP: layout");
    }
}
