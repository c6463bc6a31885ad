package ice.pilots.html4;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Lets the user drag the border between frames. Each frame and inner frameset has one: the
 * strip before it in its row, or above its row for the first of a row. It listens to the mouse
 * only when the frame may be resized.
 */
class FramesDivider extends MouseAdapter {
    /** The width of the strip when the frameset gives none. */
    static final int DEFAULT_WIDTH = 6;

    private Component divider;
    private boolean frameborder = true;
    /** the width given, or -1 */
    private int width = -1;
    /** The frameset data that placed the strip, and whether it stands between columns. */
    private FramesetData frames;
    private boolean vertical;
    private int pressX, pressY;

    /**
     * @param divider the strip's component, or null when the pane has none
     */
    FramesDivider(Component divider) {
        this.divider = divider;
    }

    /**
     * Takes the parent frameset's "frameborder" (0 or no: no strip) and "border" (its width).
     */
    void setProperty(String name, String value) {
        if (name.equals("frameborder")) {
            value = value.trim();
            frameborder = !(value.equals("0") || value.equalsIgnoreCase("no"));
        } else if (name.equals("border")) {
            width = Math.max(0, CSSUtil.parseInt(value, DEFAULT_WIDTH));
        }
    }

    /** The width of the strip: the one given, else that of the frameset around. */
    int getWidth(int outer) {
        return frameborder ? (width >= 0 ? width : outer) : 0;
    }

    Component getComponent() {
        return divider;
    }

    /**
     * Shows the strip at the given place, between columns when vertical; an empty one hides it.
     */
    void place(FramesetData frames, boolean vertical, int x, int y, int w, int h) {
        this.frames = frames;
        this.vertical = vertical;
        if (divider != null) {
            divider.setBounds(x, y, w, h);
            divider.setVisible(w > 0 && h > 0);
        }
    }

    /** Tells whether the frame is not to be resized: the divider does not listen to the mouse. */
    boolean isFixed() {
        if (divider != null) {
            MouseListener[] ls = divider.getMouseListeners();
            for (int i = 0; i < ls.length; i++)
                if (ls[i] == this)
                    return false;
        }
        return true;
    }

    public void mouseEntered(MouseEvent e) {
        if (frames.canMove(this))
            divider.setCursor(Cursor.getPredefinedCursor(vertical ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR));
    }

    public void mousePressed(MouseEvent e) {
        pressX = e.getX();
        pressY = e.getY();
    }

    /**
     * The strip follows the mouse: the frames before and after it change size by as much.
     */
    public void mouseDragged(MouseEvent e) {
        frames.move(this, vertical ? e.getX() - pressX : e.getY() - pressY);
    }
}
