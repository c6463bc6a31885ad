package ice.pilots.html4;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;

/**
 * The box of an inline element, and the wrapper of a replaced element's ObjectBox. On a line
 * it is the run of its children, one after another, with its left margin, border and padding
 * before them and the right ones after; it speaks the chunk protocol for the whole run.
 */
class InlineBox extends CSSBox {
    CSSBox first, last;
    /** Margin, border and padding before and after the children, as calcBreaks found them. */
    int left, right;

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

    /**
     * Places the children one after the other (their ox) and counts their breaks.
     */
    int calcBreaks() {
        BlockBox block = containingBlock();
        int cw = block != null ? block.contentWidth : 0;
        left = ownsInsets() ? marginLeft(cw) + leftInset(cw) : 0;
        right = ownsInsets() ? marginRight(cw) + rightInset(cw) : 0;
        int n = 0;
        int pos = 0;
        for (CSSBox c = first; c != null; c = c.next) {
            n += c.calcBreaks();
            c.ox = pos;
            pos += c.totalWidth;
        }
        numBreaks = n;
        totalWidth = left + pos + right;
        return n;
    }

    /**
     * False for the box of a floated element, whose margins, border and padding the float's
     * block (sharing its style) has taken.
     */
    boolean ownsInsets() {
        return parentBox == null || parentBox.css != css;
    }

    int getBreaks(int[] breaks, int offset) {
        int k = offset;
        for (CSSBox c = first; c != null; c = c.next) {
            int n = c.getBreaks(breaks, k);
            int base = left + c.ox;
            for (int i = k; i < k + n; i++)
                breaks[i] = breaks[i] < 0 ? breaks[i] - base : breaks[i] + base;
            k += n;
        }
        return k - offset;
    }

    /**
     * The highest ascent and descent of the children in [start, end); of the box's own font
     * when no child lies there.
     */
    int getChunkDescentAscent(int start, int end) {
        int ascent = -1, descent = 0;
        for (CSSBox c = first; c != null; c = c.next) {
            int cs = left + c.ox;
            if (!onPart(cs, c.totalWidth, start, end))
                continue;
            int v = c.getChunkDescentAscent(Math.max(start - cs, 0), Math.min(end - cs, c.totalWidth));
            ascent = Math.max(ascent, v & 0xffff);
            descent = Math.max(descent, v >>> 16);
        }
        if (ascent < 0) {
            FontMetrics fm = css.getFontMetrics();
            ascent = fm.getAscent();
            descent = fm.getDescent();
        }
        return (descent << 16) + ascent;
    }

    /**
     * Draws the background and borders of the part, then the children that lie in it.
     */
    void paintChunk(Graphics g, int start, int width, int lineDescent, int baseline) {
        int end = start + width;
        if ((css.misc & CSSAttribs.MISC_VISIBILITY) != 0 && ownsInsets() && (css.background_color != null
            || css.background_image != null || css.border_top_width + css.border_bottom_width
            + css.border_left_width + css.border_right_width > 0)) {
            int v = getChunkDescentAscent(start, end);
            int ml = marginLeft(0), mr = marginRight(0);
            int x1 = Math.max(start, ml);
            int x2 = Math.min(end, totalWidth - mr);
            int y1 = baseline - (v & 0xffff) - topInset(0);
            int y2 = baseline + (v >>> 16) + bottomInset(0);
            if (first instanceof ObjectBox) {
                // around the object, not the text
                y1 = ((ObjectBox) first).imageTop(baseline, lineDescent) - topInset(0);
                y2 = y1 + topInset(0) + first.height + bottomInset(0);
            }
            if (x2 > x1) {
                paintBackground(g, g.getClipBounds(), x1, y1, x2 - x1, y2 - y1, 0);
                // the left border on the first part, the right one on the last
                int lw = css.border_left_width, rw = css.border_right_width;
                if (start > ml)
                    css.border_left_width = 0;
                if (end < totalWidth - mr)
                    css.border_right_width = 0;
                paintBorders(g, x1, y1, x2 - x1, y2 - y1);
                css.border_left_width = lw;
                css.border_right_width = rw;
            }
        }
        for (CSSBox c = first; c != null; c = c.next) {
            int cs = left + c.ox;
            if (!onPart(cs, c.totalWidth, start, end))
                continue;
            int a = Math.max(start - cs, 0);
            int b = Math.min(end - cs, c.totalWidth);
            g.translate(cs, 0);
            c.paintChunk(g, a, b - a, lineDescent, baseline);
            g.translate(-cs, 0);
        }
    }

    /**
     * The box on the run at x (relative to this box's start) and the line's y, for the block's
     * hit test; this box when no child lies at x.
     */
    CSSBox getBoxAtRun(int x, int y, int da, Point cpt) {
        for (CSSBox c = first; c != null; c = c.next) {
            int cs = left + c.ox;
            if (x >= cs && x < cs + c.totalWidth) {
                CSSBox hit = BlockBox.runBoxAt(c, x - cs, y, da, cpt);
                if (hit != null)
                    return hit;
            }
        }
        cpt.x = x;
        cpt.y = y;
        return this;
    }

    void dispose() {
        super.dispose();
        first = last = null;
    }
}
