package ice.pilots.html4;

import java.awt.Graphics;

/**
 * A block with overflow: scroll, shown in the flow through its ObjectBox.
 */
public class ScrollBox extends BlockBox {
    ScrollBox(DElement e, CSSAttribs css, CSSLayout layout, byte layoutMode) {
        super(e, css, layout, layoutMode);
    }

    ObjectBox getObjectBox() { throw new UnsupportedOperationException("GAP: scrolling"); }
    public void layoutScrollable(int width, int height) { throw new UnsupportedOperationException("GAP: scrolling"); }
    public int getScrollableWidth() { throw new UnsupportedOperationException("GAP: scrolling"); }
    public int getScrollableHeight() { throw new UnsupportedOperationException("GAP: scrolling"); }
    public void setScrollPosition(int x, int y) { throw new UnsupportedOperationException("GAP: scrolling"); }
    public void paintScrollable(Graphics g) { throw new UnsupportedOperationException("GAP: scrolling"); }
}
