package ice.pilots.html4;

import java.awt.Rectangle;

/**
 * The box of a block: either only block children (isPureBlock) or lines of inline chunks, three
 * ints per line in lines.
 */
class BlockBox extends CSSBox {
    CSSBox first;
    boolean isPureBlock;
    int[] lines;
    int sizeLines;

    /** The last child, and the list marker of a list item (set by the matcher), or null. */
    CSSBox last, marker;

    BlockBox(DElement e, CSSAttribs css, CSSLayout layout, byte layoutMode) {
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

    int getType() {
        return 1;
    }

    void addFloater(CSSBox floatBlock) { throw new UnsupportedOperationException("GAP: layout"); }
    void recordBoundingBoxForInline(Rectangle r, int x, int width) { throw new UnsupportedOperationException("GAP: layout"); }
}
