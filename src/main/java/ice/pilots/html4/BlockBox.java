package ice.pilots.html4;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * The box of a block: either only block children (isPureBlock), stacked down, or lines of
 * inline chunks, three ints per line in lines.
 *
 * <p>The children of a block with lines form one run: each child starts where the one before
 * it ends (its ox), the first at the text indent, and the run holds the break opportunities
 * the children report. Lines are cut from the run at its breaks. Per line, lines holds the
 * start of the line on the run, the line's top, and (descent &lt;&lt; 16) + ascent.</p>
 */
class BlockBox extends CSSBox {
    CSSBox first;
    boolean isPureBlock;
    int[] lines;
    int sizeLines;

    /** The last child, and the list marker of a list item (set by the matcher), or null. */
    CSSBox last, marker;
    /** Content width of the layout under way, which the percentages on its lines refer to. */
    int contentWidth;
    /** The floats of a float root (a table cell or a positioned box), linked through next. */
    CSSBox rootFloats;

    private boolean normalized;
    /** The break opportunities of the run, as places on it; negative for forced breaks. */
    private int[] runBreaks = new int[0];
    private int numRunBreaks;
    /** Where the run ends, and whether it holds more than blanks. */
    private int runEnd;
    private boolean runShows;
    /** Places on the run after which a line break clears floats, and the sides it clears. */
    private Vector clears = new Vector();
    /** The x of each line's start. */
    private int[] lineX = new int[0];

    /** While lines are laid out: their float manager, content edges, and the top of the line. */
    private FloatManager floats;
    private int contentLeft, lineTop;
    private Vector placedFloats = new Vector();

    BlockBox(DElement e, CSSAttribs css, CSSLayout layout, byte layoutMode) {
        super(e, css, layout);
    }

    int getType() {
        return 1;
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
        normalized = false;
        return this;
    }

    void dispose() {
        super.dispose();
        if (marker != null)
            marker.dispose();
        first = last = marker = null;
    }

    /**
     * Tells whether child lies on this block's lines.
     */
    boolean holdsOnLines(CSSBox child) {
        return !isPureBlock && child.parentBox == this && child != marker;
    }

    // ---- the children

    /**
     * Makes the children all blocks or all on lines: an inline box that holds blocks becomes a
     * block, and among blocks each run of other children goes into an anonymous block (a run
     * of blanks is dropped).
     */
    void normalize() {
        if (normalized)
            return;
        normalized = true;
        boolean blocks = false, others = false;
        CSSBox prev = null;
        for (CSSBox c = first; c != null; prev = c, c = c.next) {
            if (c instanceof InlineBox && !(c instanceof ButtonBox) && holdsBlock((InlineBox) c)) {
                BlockBox b = new BlockBox(c.element, c.css, cssLayout, (byte) 0);
                b.dynamic = c.dynamic;
                for (CSSBox k = ((InlineBox) c).first; k != null;) {
                    CSSBox n = k.next;
                    b.addChild(k);
                    k = n;
                }
                if (c.element != null && c.element.box == c)
                    c.element.box = b;
                replace(prev, c, b);
                c = b;
            }
            if (c.getType() == 1)
                blocks = true;
            else
                others = true;
        }
        isPureBlock = blocks || !others;
        if (!blocks || !others)
            return;
        CSSBox runFirst = null, runPrev = null;
        prev = null;
        for (CSSBox c = first; ; c = c.next) {
            if (c == null || c.getType() == 1) {
                if (runFirst != null) {
                    wrap(runPrev, runFirst, prev);
                }
                runFirst = null;
                if (c == null)
                    break;
                prev = c;
                continue;
            }
            if (runFirst == null) {
                runFirst = c;
                runPrev = prev;
            }
            prev = c;
        }
    }

    private static boolean holdsBlock(InlineBox box) {
        for (CSSBox c = box.first; c != null; c = c.next) {
            if (c.getType() == 1 || c instanceof InlineBox && !(c instanceof ButtonBox)
                && holdsBlock((InlineBox) c))
                return true;
        }
        return false;
    }

    private void replace(CSSBox prev, CSSBox old, CSSBox box) {
        box.next = old.next;
        box.setParentBox(this);
        if (prev == null)
            first = box;
        else
            prev.next = box;
        if (last == old)
            last = box;
    }

    /**
     * Puts the children from runFirst to runLast (prev before them) into an anonymous block,
     * or drops them when they are only blanks.
     */
    private void wrap(CSSBox prev, CSSBox runFirst, CSSBox runLast) {
        CSSBox after = runLast.next;
        boolean shows = false;
        for (CSSBox c = runFirst; c != after; c = c.next)
            shows |= !(c instanceof TextBox && c.isEmpty());
        CSSBox box = after;
        if (shows) {
            BlockBox b = new BlockBox(null, new CSSAttribs(cssLayout.sdata, css), cssLayout, (byte) 0);
            for (CSSBox c = runFirst; c != after;) {
                CSSBox n = c.next;
                b.addChild(c);
                c = n;
            }
            b.next = after;
            b.setParentBox(this);
            box = b;
        }
        if (prev == null)
            first = box;
        else
            prev.next = box;
        if (after == null)
            last = shows ? box : prev;
    }

    // ---- widths

    void calcMinMaxWidths() {
        normalize();
        int min = 0, max = 0;
        if (isPureBlock) {
            for (CSSBox c = first; c != null; c = c.next) {
                c.calcMinMaxWidths();
                min = Math.max(min, c.minWidth);
                max = Math.max(max, c.maxWidth);
            }
        } else {
            collectRun(contentWidth);
            int prev = 0, lastForced = 0;
            for (int i = 0; i < numRunBreaks; i++) {
                int pos = Math.abs(runBreaks[i]);
                min = Math.max(min, pos - prev);
                prev = pos;
                if (runBreaks[i] < 0) {
                    max = Math.max(max, pos - lastForced);
                    lastForced = pos;
                }
            }
            min = Math.max(min, runEnd - prev);
            max = Math.max(max, runEnd - lastForced);
            for (CSSBox c = first; c != null; c = c.next) {
                if (c instanceof FloatBox) {
                    CSSBox f = ((FloatBox) c).getBlock();
                    f.calcMinMaxWidths();
                    min = Math.max(min, f.minWidth);
                    max += f.maxWidth;
                }
            }
        }
        int insets = leftInset(0) + rightInset(0);
        if (css.width != CSSAttribs.AUTO && (css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) == 0) {
            min = max = css.width + insets;
        } else {
            min += insets;
            max += insets;
        }
        int margins = marginLeft(0) + marginRight(0);
        minWidth = min + margins;
        maxWidth = Math.max(max, min) + margins;
        // a top box of no width would count as not laid out
        if (parentBox == null && minWidth == 0)
            minWidth = 1;
    }

    /**
     * The border box width of this block in a containing block of content width cw, its
     * margins ml and mr taken off.
     */
    int boxWidth(int cw, int ml, int mr) {
        if (css.width != CSSAttribs.AUTO)
            return length(css.width, CSSAttribs.PERCENTAGE_WIDTH, cw) + leftInset(cw) + rightInset(cw);
        if (this instanceof TableBox)
            return Math.max(minWidth, Math.min(maxWidth, cw)) - ml - mr;
        return cw - ml - mr;
    }

    // ---- the run of a block with lines

    /**
     * Places the children on the run and gathers its breaks.
     */
    private void collectRun(int cw) {
        contentWidth = cw;
        int count = 0, pos = 0;
        runShows = false;
        for (CSSBox c = first; c != null; c = c.next) {
            count += c.calcBreaks();
            c.ox = pos;
            pos += c.totalWidth;
            runShows |= !(c instanceof TextBox && c.isEmpty());
        }
        runEnd = css.text_indent + pos;
        int[] scratch = cssLayout.breaks;
        if (scratch.length < count)
            scratch = cssLayout.breaks = new int[Math.max(count, 2 * scratch.length)];
        int k = 0;
        clears.removeAllElements();
        for (CSSBox c = first; c != null; c = c.next) {
            int n = c.getBreaks(scratch, k);
            int base = css.text_indent + c.ox;
            for (int i = k; i < k + n; i++)
                scratch[i] = scratch[i] < 0 ? scratch[i] - base : scratch[i] + base;
            k += n;
            findClears(c, base);
        }
        if (runBreaks.length < k)
            runBreaks = new int[k];
        System.arraycopy(scratch, 0, runBreaks, 0, k);
        numRunBreaks = k;
    }

    /** Notes the line breaks of the run that clear floats. */
    private void findClears(CSSBox c, int base) {
        if (c instanceof BreakBox && (c.css.do_floats & (CSSAttribs.FLOATS_CLEAR_LEFT | CSSAttribs.FLOATS_CLEAR_RIGHT)) != 0) {
            clears.addElement(new int[] {base + c.totalWidth, c.css.do_floats});
        } else if (c instanceof InlineBox && !(c instanceof ButtonBox)) {
            for (CSSBox k = ((InlineBox) c).first; k != null; k = k.next)
                findClears(k, base + ((InlineBox) c).left + k.ox);
        }
    }

    // ---- layout

    /**
     * Lays the block out at the border box width given; height is the height that percentage
     * heights refer to, -1 when unknown. The float manager's origin is this box's.
     */
    void layout(int width, int height, FloatManager fm) {
        normalize();
        // a table cell or positioned box keeps its floats, and grows to hold them
        FloatManager outer = fm;
        boolean floatRoot = this instanceof TableCellBox || this instanceof PositionedBox;
        if (floatRoot)
            fm = new FloatManager(0, width);
        if (parentBox == null && css.background_color == null && css.background_image == null) {
            // the canvas takes the background of the body when the top box has none
            for (CSSBox c = first; c != null; c = c.next)
                if (c.element != null && c.element.tagId == 13)
                    css.stealBackgroundFrom(c.css);
        }
        this.width = width;
        int cw = Math.max(width - leftInset(width) - rightInset(width), 0);
        int x0 = leftInset(width);
        int y0 = topInset(width);
        if (parentBox == null) {
            // the top box fills the canvas: its margins go inside it
            x0 += marginLeft(width);
            y0 += length(css.margin_top, CSSAttribs.PERCENTAGE_MARGIN_TOP, width);
            cw = Math.max(cw - marginLeft(width) - marginRight(width), 0);
        }
        int explicit = -1;
        if (css.height != CSSAttribs.AUTO
            && ((css.percentage_flag & CSSAttribs.PERCENTAGE_HEIGHT) == 0 || height >= 0))
            explicit = length(css.height, CSSAttribs.PERCENTAGE_HEIGHT, height);
        int inner = explicit >= 0 ? explicit : parentBox == null ? height : -1;
        int y = isPureBlock ? layoutBlocks(x0, y0, cw, inner, fm) : layoutLines(x0, y0, cw, fm);
        if (marker != null && (isPureBlock || sizeLines == 0))
            y = Math.max(y, placeMarkerAlone(y0));
        this.height = (explicit >= 0 ? y0 + explicit : y) + bottomInset(width);
        // the top box covers the pane, as the canvas does
        if (parentBox == null && height > this.height)
            this.height = height;
        if (floatRoot) {
            this.height += fm.skipTill(width);
            rootFloats = fm.getFirstFloater();
        }
        outer.mark(this.height);
    }

    /** How far down the content of the box is drawn: a table cell's vertical alignment. */
    int contentShift() {
        return 0;
    }

    /** Moves the content down by dy. */
    void shiftContent(int dy) {
        if (isPureBlock) {
            for (CSSBox c = first; c != null; c = c.next)
                c.oy += dy;
        } else {
            for (int i = 1; i < sizeLines; i += 3)
                lines[i] += dy;
        }
    }

    /**
     * Stacks the block children down from y0, their vertical margins collapsed between
     * siblings; returns the bottom.
     */
    private int layoutBlocks(int x0, int y0, int cw, int height, FloatManager fm) {
        sizeLines = 0;
        int y = y0;
        int margin = 0;
        boolean firstChild = true;
        for (CSSBox c = first; c != null; c = c.next) {
            int mt = c.length(c.css.margin_top, CSSAttribs.PERCENTAGE_MARGIN_TOP, cw);
            int mb = c.length(c.css.margin_bottom, CSSAttribs.PERCENTAGE_MARGIN_BOTTOM, cw);
            int top = y + (firstChild ? mt : Math.max(margin, mt));
            if ((c.css.do_floats & (CSSAttribs.FLOATS_CLEAR_LEFT | CSSAttribs.FLOATS_CLEAR_RIGHT)) != 0)
                top = fm.clear(top, c.css.do_floats);
            // a table keeps out of the way of floats
            int bx = x0, bw = cw;
            if (c instanceof TableBox) {
                bx = Math.max(x0, fm.getLeft(top, 1));
                bw = Math.min(x0 + cw, fm.getRight(top, 1)) - bx;
            }
            int ml = c.marginLeft(bw), mr = c.marginRight(bw);
            int w = c instanceof BlockBox ? ((BlockBox) c).boxWidth(bw, ml, mr) : bw - ml - mr;
            boolean autoLeft = c.css.margin_left == CSSAttribs.AUTO;
            if (autoLeft && c.css.margin_right == CSSAttribs.AUTO
                || (css.misc & CSSAttribs.MISC_BLOCK_CENTER) != 0 && !autoLeft)
                ml = Math.max((bw - w) / 2, 0);
            else if (autoLeft)
                ml = Math.max(bw - mr - w, 0);
            c.ox = bx + ml;
            c.oy = top;
            if (c.css.position == 125) {
                c.ox += c.css.left != CSSAttribs.AUTO ? c.length(c.css.left, CSSAttribs.PERCENTAGE_LEFT, cw)
                    : -c.length(c.css.right, CSSAttribs.PERCENTAGE_RIGHT, cw);
                c.oy += c.css.top != CSSAttribs.AUTO ? c.length(c.css.top, CSSAttribs.PERCENTAGE_TOP, cw)
                    : -c.length(c.css.bottom, CSSAttribs.PERCENTAGE_BOTTOM, cw);
            }
            fm.translate(c.ox, c.oy);
            c.layout(Math.max(w, 0), height, fm);
            fm.translate(-c.ox, -c.oy);
            y = top + c.height;
            margin = mb;
            firstChild = false;
        }
        return y + margin;
    }

    /**
     * Cuts the run into lines from y0 down, each as long as the room beside the floats allows;
     * returns the bottom of the last line.
     */
    private int layoutLines(int x0, int y0, int cw, FloatManager fm) {
        collectRun(cw);
        sizeLines = 0;
        if (!runShows)
            return y0;
        floats = fm;
        contentLeft = x0;
        placedFloats.removeAllElements();
        int strut = css.getFontMetrics().getHeight();
        int y = y0;
        int start = 0;
        while (true) {
            int end, left, room, da;
            int tries = 0;
            while (true) {
                left = Math.max(x0, fm.getLeft(y, strut));
                room = Math.min(x0 + cw, fm.getRight(y, strut)) - left;
                end = -1;
                int fit = -1;
                boolean forced = false;
                int i = 0;
                for (; i < numRunBreaks; i++) {
                    int pos = Math.abs(runBreaks[i]);
                    if (pos <= start)
                        continue;
                    if (pos - start > room)
                        break;
                    fit = pos;
                    if (runBreaks[i] < 0) {
                        forced = true;
                        break;
                    }
                }
                if (forced)
                    end = fit;
                else if (i >= numRunBreaks && runEnd - start <= room)
                    end = runEnd;
                else if (fit > 0)
                    end = fit;
                else if (room < cw && fm.nextBottom(y) > y) {
                    // too narrow beside the floats: go below the next of them
                    y = fm.nextBottom(y);
                    continue;
                } else
                    end = i < numRunBreaks ? Math.abs(runBreaks[i]) : runEnd;
                // floats met on the line go to its top, and take room from it
                lineTop = y;
                int count = fm.count();
                da = runDescentAscent(start, end);
                if (fm.count() == count || ++tries > 8)
                    break;
            }
            if (sizeLines == 0 && marker != null)
                da = merge(da, markerDescentAscent());
            int n = sizeLines / 3;
            if (lines == null || lines.length < sizeLines + 3) {
                int[] l = new int[Math.max(sizeLines + 3, 2 * sizeLines)];
                int[] lx = new int[l.length / 3];
                if (lines != null) {
                    System.arraycopy(lines, 0, l, 0, sizeLines);
                    System.arraycopy(lineX, 0, lx, 0, n);
                }
                lines = l;
                lineX = lx;
            }
            // a forced break takes a pixel that does not count for the alignment
            int free = room - (end - start) + (forcedEnd(end) ? 1 : 0);
            if (css.text_align == 18)
                left += Math.max(free, 0);
            else if (css.text_align == 19)
                left += Math.max(free / 2, 0);
            lines[sizeLines] = start;
            lines[sizeLines + 1] = y;
            lines[sizeLines + 2] = da;
            lineX[n] = left;
            sizeLines += 3;
            y += (da & 0xffff) + (da >>> 16);
            for (int k = 0; k < clears.size(); k++) {
                int[] c = (int[]) clears.elementAt(k);
                if (c[0] == end)
                    y = fm.clear(y, c[1]);
            }
            start = end;
            if (start >= runEnd)
                break;
        }
        floats = null;
        return y;
    }

    private boolean forcedEnd(int end) {
        for (int i = 0; i < numRunBreaks; i++)
            if (runBreaks[i] == -end)
                return true;
        return false;
    }

    private static int merge(int da1, int da2) {
        return (Math.max(da1 >>> 16, da2 >>> 16) << 16) + Math.max(da1 & 0xffff, da2 & 0xffff);
    }

    /** The highest descent and ascent of the children on [start, end) of the run. */
    private int runDescentAscent(int start, int end) {
        int da = 0;
        for (CSSBox c = first; c != null; c = c.next) {
            int cs = css.text_indent + c.ox;
            if (onPart(cs, c.totalWidth, start, end))
                da = merge(da, c.getChunkDescentAscent(Math.max(start - cs, 0), Math.min(end - cs, c.totalWidth)));
        }
        return da;
    }

    private int markerDescentAscent() {
        marker.calcBreaks();
        return marker.getChunkDescentAscent(0, marker.totalWidth);
    }

    /** A marker with no line of its own: on a line of its own height at the top. */
    private int placeMarkerAlone(int y0) {
        int da = markerDescentAscent();
        return y0 + (da & 0xffff) + (da >>> 16);
    }

    /**
     * Places a float met on the line being laid out: as high as the line, at the side it
     * floats to, below other floats when there is no room beside them.
     */
    void addFloater(CSSBox floatBlock) {
        if (floats == null || placedFloats.contains(floatBlock))
            return;
        placedFloats.addElement(floatBlock);
        int cw = contentWidth;
        floatBlock.calcMinMaxWidths();
        int ml = floatBlock.marginLeft(cw), mr = floatBlock.marginRight(cw);
        int mt = floatBlock.length(floatBlock.css.margin_top, CSSAttribs.PERCENTAGE_MARGIN_TOP, cw);
        int mb = floatBlock.length(floatBlock.css.margin_bottom, CSSAttribs.PERCENTAGE_MARGIN_BOTTOM, cw);
        int w;
        if (floatBlock.css.width != CSSAttribs.AUTO)
            w = floatBlock.length(floatBlock.css.width, CSSAttribs.PERCENTAGE_WIDTH, cw)
                + floatBlock.leftInset(cw) + floatBlock.rightInset(cw);
        else
            w = Math.min(Math.max(floatBlock.minWidth, cw), floatBlock.maxWidth) - ml - mr;
        w = Math.max(w, 0);
        floatBlock.layout(w, -1, new FloatManager(0, w));
        int h = mt + floatBlock.height + mb;
        int y = lineTop;
        int left, right;
        while (true) {
            left = Math.max(contentLeft, floats.getLeft(y, h));
            right = Math.min(contentLeft + cw, floats.getRight(y, h));
            int below = floats.nextBottom(y);
            if (right - left >= ml + w + mr || below <= y)
                break;
            y = below;
        }
        boolean toRight = (floatBlock.css.do_floats & CSSAttribs.FLOATS_RIGHT) != 0;
        int x = toRight ? right - mr - w : left + ml;
        floats.place(floatBlock, x - ml, y, ml + w + mr, h, toRight, ml, mt);
    }

    // ---- where things are

    /**
     * Adds to p the place (relative to this box) of the point at x on the run: its x on its
     * line and the line's top. Returns the line's index, -1 when there are no lines.
     */
    int pointOfLinear(int x, Point p) {
        int n = sizeLines / 3 - 1;
        while (n > 0 && lines[3 * n] > x)
            n--;
        if (n < 0)
            return -1;
        p.x += lineX[n] + x - lines[3 * n];
        p.y += lines[3 * n + 1];
        return n;
    }

    /**
     * Fills r with the union of the line rectangles that [x, x + width) of the run covers,
     * relative to the parent (to the document for a block placed absolutely).
     */
    void recordBoundingBoxForInline(Rectangle r, int x, int width) {
        r.setBounds(0, 0, 0, 0);
        boolean any = false;
        for (int n = 0; n < sizeLines / 3; n++) {
            int start = lines[3 * n];
            int end = n + 1 < sizeLines / 3 ? lines[3 * n + 3] : runEnd;
            int a = Math.max(x, start), b = Math.min(x + width, end);
            if (b < a || b == a && (width > 0 || x < start || x >= end))
                continue;
            int da = lines[3 * n + 2];
            Rectangle line = new Rectangle(lineX[n] + a - start, lines[3 * n + 1], b - a, (da & 0xffff) + (da >>> 16));
            if (any)
                r.add(line);
            else
                r.setBounds(line);
            any = true;
        }
        if (css.position == 6 || css.position == 126) {
            Point p = new Point();
            findAbsolutePosition(p);
            r.translate(p.x, p.y);
        } else {
            r.translate(ox, oy);
        }
    }

    /**
     * The box under (x, y), given relative to the parent's box: a child's, or this block's.
     */
    CSSBox getBoxAt(int x, int y, Point cpt) {
        x -= ox;
        y -= oy;
        if ((x < 0 || y < 0 || x >= width || y >= height) && parentBox != null)
            return null;
        return contentBoxAt(x, y, cpt);
    }

    /** The box at (x, y) relative to this box: a float's, a child's, or this block's. */
    final CSSBox contentBoxAt(int x, int y, Point cpt) {
        for (CSSBox f = rootFloats; f != null; f = f.next) {
            CSSBox hit = f.getBoxAt(x, y - contentShift(), cpt);
            if (hit != null)
                return hit;
        }
        if (isPureBlock) {
            for (CSSBox c = first; c != null; c = c.next) {
                CSSBox hit = c.getBoxAt(x, y, cpt);
                if (hit != null)
                    return hit;
            }
        } else {
            for (int n = 0; n < sizeLines / 3; n++) {
                int top = lines[3 * n + 1];
                int da = lines[3 * n + 2];
                if (y < top || y >= top + (da & 0xffff) + (da >>> 16))
                    continue;
                int pos = lines[3 * n] + x - lineX[n];
                int end = n + 1 < sizeLines / 3 ? lines[3 * n + 3] : runEnd;
                for (CSSBox c = first; c != null && pos < end; c = c.next) {
                    int cs = css.text_indent + c.ox;
                    if (pos >= cs && pos < cs + c.totalWidth) {
                        CSSBox hit = runBoxAt(c, pos - cs, y - top, da, cpt);
                        if (hit != null)
                            return hit;
                    }
                }
            }
        }
        cpt.x = x;
        cpt.y = y;
        return this;
    }

    /**
     * The box at x along the run of box c, on a line whose top is y above the point and whose
     * (descent &lt;&lt; 16) + ascent is da.
     */
    static CSSBox runBoxAt(CSSBox c, int x, int y, int da, Point cpt) {
        if (c instanceof FloatBox)
            return null;
        if (c instanceof InlineBox && !(c instanceof ButtonBox))
            return ((InlineBox) c).getBoxAtRun(x, y, da, cpt);
        cpt.x = x;
        cpt.y = c instanceof ObjectBox ? y - ((ObjectBox) c).imageTop(da & 0xffff, da >>> 16) : y;
        return c;
    }

    // ---- painting

    void paint(Graphics g) {
        g.translate(ox, oy);
        Rectangle clip = g.getClipBounds();
        boolean visible = (css.misc & CSSAttribs.MISC_VISIBILITY) != 0;
        // the top box's background is the canvas, which the layout paints first
        if (visible && parentBox != null) {
            paintBackground(g, clip, 0, 0, width, height, 0);
            paintBorders(g, 0, 0, width, height);
        }
        if (visible && (css.misc & CSSAttribs.MISC_OUTLINE) != 0)
            cssLayout.outlinePainter.addRectangle(this, 0, 0, width, height);
        Graphics cg = g;
        if ((css.misc & CSSAttribs.MISC_OVERFLOW_HIDDEN) != 0) {
            cg = g.create();
            cg.clipRect(css.border_left_width, css.border_top_width,
                        width - css.border_left_width - css.border_right_width,
                        height - css.border_top_width - css.border_bottom_width);
        }
        paintContent(cg);
        if (cg != g)
            cg.dispose();
        g.translate(-ox, -oy);
    }

    /** Paints the children or lines, the marker and the floats, g at this box's origin. */
    final void paintContent(Graphics cg) {
        Rectangle clip = cg.getClipBounds();
        if (isPureBlock) {
            for (CSSBox c = first; c != null; c = c.next) {
                // relatively placed boxes are painted over the flow by the box list
                if (c.css.position == 125 && c instanceof PositionedBox)
                    continue;
                if (clip == null || clip.intersects(c.ox, c.oy, c.width, c.height))
                    c.paint(cg);
            }
        } else {
            paintLines(cg, clip);
        }
        if (marker != null)
            paintMarker(cg);
        for (CSSBox f = rootFloats; f != null; f = f.next) {
            cg.translate(0, contentShift());
            f.paint(cg);
            cg.translate(0, -contentShift());
        }
    }

    private void paintLines(Graphics g, Rectangle clip) {
        for (int n = 0; n < sizeLines / 3; n++) {
            int top = lines[3 * n + 1];
            int da = lines[3 * n + 2];
            int ascent = da & 0xffff, descent = da >>> 16;
            if (clip != null && (top > clip.y + clip.height || top + ascent + descent < clip.y))
                continue;
            int start = lines[3 * n];
            int end = n + 1 < sizeLines / 3 ? lines[3 * n + 3] : runEnd;
            for (CSSBox c = first; c != null; c = c.next) {
                int cs = css.text_indent + c.ox;
                if (!onPart(cs, c.totalWidth, start, end))
                    continue;
                int a = Math.max(start - cs, 0);
                int b = Math.min(end - cs, c.totalWidth);
                int dx = lineX[n] + cs - start;
                g.translate(dx, top);
                c.paintChunk(g, a, b - a, descent, ascent);
                g.translate(-dx, -top);
            }
        }
    }

    /** The marker goes left of the content, on the first line's baseline. */
    private void paintMarker(Graphics g) {
        int da = markerDescentAscent();
        int top = topInset(width);
        int ascent = da & 0xffff, descent = da >>> 16;
        if (sizeLines > 0) {
            top = lines[1];
            ascent = lines[2] & 0xffff;
            descent = lines[2] >>> 16;
        }
        int x = leftInset(width) - marker.totalWidth;
        g.translate(x, top);
        marker.paintChunk(g, 0, marker.totalWidth, descent, ascent);
        g.translate(-x, -top);
    }
}
