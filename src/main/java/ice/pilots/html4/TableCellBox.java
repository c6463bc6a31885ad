package ice.pilots.html4;

/**
 * A table cell; vadd is the offset its vertical alignment adds. Its content is moved down by
 * vadd, and its floats are drawn that much lower.
 */
class TableCellBox extends BlockBox {
    int vadd;

    TableCellBox(DElement e, CSSAttribs css, CSSLayout layout, byte layoutMode) {
        super(e, css, layout, layoutMode);
    }

    int contentShift() {
        return vadd;
    }

    /** How many columns or rows (name "colspan" or "rowspan") the cell spans; 0 for rowspan=0. */
    int span(String name) {
        String s = element == null ? null : element.getAttribute(name);
        int n = s == null ? 1 : CSSUtil.parseInt(s.trim(), 1);
        return n < 0 || n == 0 && name.equals("colspan") ? 1 : n;
    }
}
