package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Shows a MARQUEE element's text scrolling.
 */
class MarqueeObjectPainter implements ObjectPainter {
    MarqueeObjectPainter(DDocument doc) { throw new UnsupportedOperationException("GAP: painting"); }
    public void dispose() { throw new UnsupportedOperationException("GAP: painting"); }
    public void setBox(ObjectBox box) { throw new UnsupportedOperationException("GAP: painting"); }
    public ObjectBox getBox() { throw new UnsupportedOperationException("GAP: painting"); }
    public int getPrefWidth() { throw new UnsupportedOperationException("GAP: painting"); }
    public int getPrefHeight() { throw new UnsupportedOperationException("GAP: painting"); }
    public void setPainterSize(int width, int height) { throw new UnsupportedOperationException("GAP: painting"); }
    public void setForeground(Color c) { throw new UnsupportedOperationException("GAP: painting"); }
    public void setBackground(Color c) { throw new UnsupportedOperationException("GAP: painting"); }
    public void draw(Graphics g) { throw new UnsupportedOperationException("GAP: painting"); }
    public void onElementAttrChange(DElement element, DAttr attr) { throw new UnsupportedOperationException("GAP: painting"); }
}
