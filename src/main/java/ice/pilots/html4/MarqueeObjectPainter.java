package ice.pilots.html4;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Shows a MARQUEE element's text scrolling. Every scrolldelay ms (85 by default) the text moves
 * scrollamount pixels (6) towards its direction: left (the default), right, up or down. With
 * behavior scroll (the default) it runs out of the box and comes in again at the other side,
 * with slide it stops at the far side, with alternate it goes to and fro between the sides. It
 * is as wide as its width attribute, in pixels or percent, else as its containing block, and as
 * high as its height attribute, else as a line of its text. It moves until it is disposed or
 * the viewport shows another document.
 */
class MarqueeObjectPainter implements ObjectPainter {
    private static final int UNSET = Integer.MIN_VALUE;

    private DDocument doc;
    private ObjectBox box;
    /** The place of the text along its direction in the box, UNSET before the first step. */
    int pos = UNSET;
    /** 1 while the text goes towards its direction, -1 while an alternate one goes back. */
    private int sense = 1;
    private boolean running;
    private boolean disposed;

    MarqueeObjectPainter(DDocument doc) {
        this.doc = doc;
    }

    public void dispose() {
        disposed = true;
    }

    /** Starts the moving once the painter has a box. */
    public void setBox(ObjectBox box) {
        this.box = box;
        if (box == null || running || disposed)
            return;
        running = true;
        new DocAction(doc, doc.getPilot().getPilotViewport().getDocumentId()) {
            protected void doit(DDocument doc) {
                if (!disposed && MarqueeObjectPainter.this.box != null && step())
                    postToEventThread(number("scrolldelay", 85));
                else
                    running = false;
            }
        }.postToEventThread(number("scrolldelay", 85));
    }

    public ObjectBox getBox() {
        return box;
    }

    private DElement element() {
        DNode n = box != null ? box.getDomNode() : null;
        return n instanceof DElement ? (DElement) n : null;
    }

    private String attribute(String name) {
        DElement e = element();
        return e != null ? e.getAttribute(name) : null;
    }

    /** An attribute that holds a positive number, else byDefault. */
    private int number(String name, int byDefault) {
        String v = attribute(name);
        int n = v != null ? CSSUtil.parseInt(v, -1) : -1;
        return n > 0 ? n : byDefault;
    }

    private boolean vertical() {
        String direction = attribute("direction");
        return "up".equalsIgnoreCase(direction) || "down".equalsIgnoreCase(direction);
    }

    private String text() {
        DElement e = element();
        return e != null ? e.getTextContent().trim().replaceAll("\\s+", " ") : "";
    }

    public int getPrefWidth() {
        BlockBox block = box != null ? box.containingBlock() : null;
        int cw = block != null ? block.contentWidth : 0;
        String w = attribute("width");
        if (w != null && w.trim().endsWith("%"))
            return CSSUtil.parseInt(w, 100) * cw / 100;
        int n = w != null ? CSSUtil.parseLength(w) : -1;
        return n >= 0 ? n : cw;
    }

    public int getPrefHeight() {
        int n = number("height", 0);
        return n > 0 ? n : box.css.getFontMetrics().getHeight();
    }

    /** The box's size is the one it is drawn at. */
    public void setPainterSize(int width, int height) {
    }

    /** The text takes the colour of the element's style. */
    public void setForeground(Color c) {
    }

    public void setBackground(Color c) {
    }

    /**
     * Moves the text one step on and asks for the box to be painted again; false once the text
     * has come to rest.
     */
    boolean step() {
        String direction = attribute("direction");
        String behavior = attribute("behavior");
        boolean vertical = vertical();
        int sign = "right".equalsIgnoreCase(direction) || "down".equalsIgnoreCase(direction) ? 1 : -1;
        FontMetrics fm = box.css.getFontMetrics();
        int room = vertical ? box.height : box.width;
        int size = vertical ? fm.getHeight() : fm.stringWidth(text());
        int lo = Math.min(0, room - size), hi = Math.max(0, room - size);
        boolean alternate = "alternate".equalsIgnoreCase(behavior);
        if (pos == UNSET)
            pos = alternate ? (sign < 0 ? hi : lo) : (sign < 0 ? room : -size);
        pos += sign * sense * number("scrollamount", 6);
        boolean moving = true;
        if ("slide".equalsIgnoreCase(behavior)) {
            int end = sign < 0 ? 0 : room - size;
            if ((pos - end) * sign >= 0) {
                pos = end;
                moving = false;
            }
        } else if (alternate) {
            if (pos < lo || pos > hi) {
                pos = pos < lo ? lo : hi;
                sense = -sense;
            }
        } else if (pos < -size || pos > room) {
            pos = sign < 0 ? room : -size;
        }
        box.reqRepaint();
        return moving;
    }

    public void draw(Graphics g) {
        if (box == null || pos == UNSET)
            return;
        FontMetrics fm = box.css.getFontMetrics();
        boolean vertical = vertical();
        Graphics cg = g.create(0, 0, box.width, box.height);
        cg.setFont(fm.getFont());
        cg.setColor(box.css.color);
        cg.drawString(text(), vertical ? 0 : pos,
            (vertical ? pos : (box.height - fm.getHeight()) / 2) + fm.getAscent());
        cg.dispose();
    }

    /** A new width or height is laid out at once. */
    public void onElementAttrChange(DElement element, DAttr attr) {
        if (box != null) {
            box.invalidate();
            box.reqReflow();
        }
    }
}
