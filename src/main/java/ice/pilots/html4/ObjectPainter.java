package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;

/**
 * What an ObjectBox shows: an image, a form control, an embedded viewport or a scroller.
 */
public interface ObjectPainter {
    void dispose();
    void setBox(ObjectBox box);
    ObjectBox getBox();
    int getPrefWidth();
    int getPrefHeight();
    void setPainterSize(int width, int height);
    void setForeground(Color c);
    void setBackground(Color c);
    void draw(Graphics g);
    void onElementAttrChange(DElement element, DAttr attr);
}
