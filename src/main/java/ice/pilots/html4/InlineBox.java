package ice.pilots.html4;

/**
 * The box of an inline element, and the wrapper of a replaced element's ObjectBox.
 */
class InlineBox extends CSSBox {
    CSSBox first, last;

    InlineBox(DElement e, CSSAttribs css, CSSLayout layout, byte layoutMode) {
        super(e, css, layout);
    }

    CSSBox getFirstChild() {
        return first;
    }

    CSSBox addChild(CSSBox child) {
        child.setParentBox(this);
        child.next = null;
        if (first == null) {
            first = child;
        } else {
            last.next = child;
        }
        last = child;
        return this;
    }
}
