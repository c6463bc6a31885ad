package ice.pilots.html4;

import java.util.Vector;

/**
 * The box of a table, holding its caption and row groups (or rows). The cells are put in a grid
 * of rows and columns as their colspan and rowspan say; a column is as wide as its cells need,
 * between the least and the most width their content takes, or as a width in pixels or percent
 * asks; the rows are as high as their highest cell. Cells are spaced by border_spacing_x and _y.
 */
class TableBox extends BlockBox {
    /** The rows, in order. */
    private Vector rows = new Vector();
    /** Per cell: the cell, then its row, column, colspan and rowspan. */
    private Vector slots = new Vector();
    private int columns;
    private int[] colMin, colMax, colFixed, colPercent;

    TableBox(DElement e, CSSAttribs css, CSSLayout layout, byte layoutMode) {
        super(e, css, layout, layoutMode);
    }

    CSSBox getFirstRowGroup() {
        for (CSSBox c = first; c != null; c = c.next)
            if (c instanceof TableRowGroupBox)
                return c;
        return null;
    }

    /**
     * Finds the rows and puts each cell in its place in the grid.
     */
    private void grid() {
        normalize();
        rows.removeAllElements();
        slots.removeAllElements();
        for (CSSBox c = first; c != null; c = c.next) {
            if (c instanceof TableRowGroupBox) {
                TableRowGroupBox g = (TableRowGroupBox) c;
                g.normalize();
                g.firstRow = null;
                for (CSSBox r = g.first; r != null; r = r.next) {
                    if (r instanceof TableRowBox) {
                        ((BlockBox) r).normalize();
                        if (g.firstRow == null)
                            g.firstRow = r;
                        rows.addElement(r);
                    }
                }
            } else if (c instanceof TableRowBox) {
                ((BlockBox) c).normalize();
                rows.addElement(c);
            }
        }
        // per column, the rows below this one that a cell spanning down still takes
        int[] taken = new int[0];
        columns = 0;
        for (int r = 0; r < rows.size(); r++) {
            int col = 0;
            for (CSSBox c = ((BlockBox) rows.elementAt(r)).first; c != null; c = c.next) {
                if (!(c instanceof TableCellBox))
                    continue;
                TableCellBox cell = (TableCellBox) c;
                while (col < taken.length && taken[col] > 0)
                    col++;
                int cs = cell.span("colspan");
                int rs = cell.span("rowspan");
                rs = rs == 0 ? rows.size() - r : Math.min(rs, rows.size() - r);
                if (taken.length < col + cs) {
                    int[] t = new int[col + cs];
                    System.arraycopy(taken, 0, t, 0, taken.length);
                    taken = t;
                }
                for (int k = col; k < col + cs; k++)
                    taken[k] = rs;
                slots.addElement(new Object[] {cell, new int[] {r, col, cs, rs}});
                col += cs;
            }
            columns = Math.max(columns, col);
            for (int k = 0; k < taken.length; k++)
                if (taken[k] > 0)
                    taken[k]--;
        }
    }

    /**
     * The least and most widths of the columns, from their cells; a cell spanning columns
     * widens them evenly when they are too narrow for it.
     */
    void calcMinMaxWidths() {
        grid();
        colMin = new int[columns];
        colMax = new int[columns];
        colFixed = new int[columns];
        colPercent = new int[columns];
        int sx = css.border_spacing_x;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < slots.size(); i++) {
                Object[] slot = (Object[]) slots.elementAt(i);
                TableCellBox cell = (TableCellBox) slot[0];
                int[] place = (int[]) slot[1];
                int col = place[1], cs = place[2];
                if ((cs == 1) != (pass == 0))
                    continue;
                cell.calcMinMaxWidths();
                int min = cell.minWidth, max = cell.maxWidth;
                if (cell.css.width != CSSAttribs.AUTO && cs == 1) {
                    if ((cell.css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) != 0)
                        colPercent[col] = Math.max(colPercent[col], cell.css.width);
                    else
                        colFixed[col] = Math.max(colFixed[col], max);
                }
                int haveMin = (cs - 1) * sx, haveMax = (cs - 1) * sx, free = 0;
                for (int k = col; k < col + cs; k++) {
                    haveMin += colMin[k];
                    haveMax += colMax[k];
                    if (colFixed[k] == 0 && colPercent[k] == 0)
                        free++;
                }
                // the columns of no given width widen first
                for (int k = col; k < col + cs; k++) {
                    if (free == 0 || colFixed[k] == 0 && colPercent[k] == 0) {
                        colMin[k] += Math.max(min - haveMin, 0) / (free == 0 ? cs : free);
                        colMax[k] += Math.max(max - haveMax, 0) / (free == 0 ? cs : free);
                    }
                }
                for (int k = col; k < col + cs; k++)
                    colMax[k] = Math.max(colMax[k], colMin[k]);
            }
        }
        int spacing = (columns + 1) * sx + leftInset(0) + rightInset(0);
        int min = spacing, max = spacing;
        for (int k = 0; k < columns; k++) {
            min += colMin[k];
            max += Math.max(colMax[k], colFixed[k]);
        }
        for (CSSBox c = first; c != null; c = c.next) {
            if (!(c instanceof TableRowGroupBox) && !(c instanceof TableRowBox)) {
                c.calcMinMaxWidths();
                min = Math.max(min, c.minWidth);
                max = Math.max(max, c.maxWidth);
            }
        }
        if (css.width != CSSAttribs.AUTO && (css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) == 0)
            min = max = Math.max(min, css.width + leftInset(0) + rightInset(0));
        int margins = marginLeft(0) + marginRight(0);
        minWidth = min + margins;
        maxWidth = max + margins;
    }

    /**
     * Gives the columns room out of avail: each its least width, then percent and pixel
     * columns what they ask, then the others up to their most width in proportion to what they
     * lack, and what is left to the columns in proportion to their widths.
     */
    private int[] columnWidths(int avail) {
        int[] w = new int[columns];
        int left = avail;
        for (int k = 0; k < columns; k++) {
            w[k] = colMin[k];
            left -= w[k];
        }
        for (int k = 0; k < columns && left > 0; k++) {
            int want = colPercent[k] > 0 ? colPercent[k] * avail / 100 : colFixed[k];
            int more = Math.min(Math.max(want - w[k], 0), left);
            w[k] += more;
            left -= more;
        }
        int lack = 0;
        for (int k = 0; k < columns; k++)
            if (colPercent[k] == 0 && colFixed[k] == 0)
                lack += Math.max(colMax[k] - w[k], 0);
        if (left > 0 && lack > 0) {
            int share = Math.min(left, lack);
            for (int k = 0; k < columns; k++) {
                if (colPercent[k] == 0 && colFixed[k] == 0) {
                    int more = (int) ((long) share * Math.max(colMax[k] - w[k], 0) / lack);
                    w[k] += more;
                    left -= more;
                }
            }
        }
        int sum = 0;
        for (int k = 0; k < columns; k++)
            sum += w[k];
        if (left > 0 && columns > 0) {
            for (int k = 0; k < columns; k++) {
                int more = sum > 0 ? (int) ((long) left * w[k] / sum) : left / columns;
                w[k] += more;
            }
        }
        return w;
    }

    void layout(int width, int height, FloatManager fm) {
        if (colMin == null)
            calcMinMaxWidths();
        this.width = width;
        int sx = css.border_spacing_x, sy = css.border_spacing_y;
        int x0 = leftInset(width);
        int inner = width - x0 - rightInset(width);
        int[] w = columnWidths(inner - (columns + 1) * sx);
        int[] at = new int[columns + 1];
        at[0] = sx;
        for (int k = 0; k < columns; k++)
            at[k + 1] = at[k] + w[k] + sx;
        // the cells at their widths, and the rows as high as their cells
        int[] rowHeight = new int[rows.size()];
        for (int r = 0; r < rows.size(); r++) {
            CSSBox row = (CSSBox) rows.elementAt(r);
            rowHeight[r] = row.css.height != CSSAttribs.AUTO ? row.length(row.css.height, CSSAttribs.PERCENTAGE_HEIGHT, 0) : 0;
        }
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < slots.size(); i++) {
                Object[] slot = (Object[]) slots.elementAt(i);
                TableCellBox cell = (TableCellBox) slot[0];
                int[] place = (int[]) slot[1];
                int r = place[0], col = place[1], rs = place[3];
                if ((rs == 1) != (pass == 0))
                    continue;
                cell.ox = at[col];
                cell.oy = 0;
                cell.layout(at[col + place[2]] - sx - at[col], -1, fm);
                int have = (rs - 1) * sy;
                for (int k = r; k < r + rs; k++)
                    have += rowHeight[k];
                rowHeight[r + rs - 1] += Math.max(cell.height - have, 0);
            }
        }
        // the cells as high as their rows, their content aligned in them
        for (int i = 0; i < slots.size(); i++) {
            Object[] slot = (Object[]) slots.elementAt(i);
            TableCellBox cell = (TableCellBox) slot[0];
            int[] place = (int[]) slot[1];
            int h = (place[3] - 1) * sy;
            for (int k = place[0]; k < place[0] + place[3]; k++)
                h += rowHeight[k];
            int free = h - cell.height;
            int align = cell.css.vertical_align_type;
            cell.vadd = align == 20 ? free / 2 : align == 17 || align == 25 ? free : 0;
            cell.shiftContent(cell.vadd);
            cell.height = h;
        }
        // the caption, then the groups and rows down the table
        int y = topInset(width);
        int r = 0;
        for (CSSBox c = first; c != null; c = c.next) {
            c.ox = x0;
            c.oy = y;
            if (c instanceof TableRowGroupBox || c instanceof TableRowBox) {
                int gy = 0;
                for (CSSBox row = c instanceof TableRowBox ? c : ((BlockBox) c).first; row != null;
                     row = c instanceof TableRowBox ? null : row.next) {
                    if (!(row instanceof TableRowBox))
                        continue;
                    gy += sy;
                    if (row != c) {
                        row.ox = 0;
                        row.oy = gy;
                    } else {
                        c.oy += sy;
                        gy = 0;
                    }
                    row.width = inner;
                    row.height = rowHeight[r++];
                    gy += row.height;
                }
                c.width = inner;
                if (c instanceof TableRowGroupBox)
                    c.height = gy;
                y = c.oy + c.height;
            } else {
                fm.translate(c.ox, c.oy);
                c.layout(inner, -1, fm);
                fm.translate(-c.ox, -c.oy);
                y += c.height;
            }
        }
        this.height = y + sy + bottomInset(width);
        fm.mark(this.height);
    }
}
