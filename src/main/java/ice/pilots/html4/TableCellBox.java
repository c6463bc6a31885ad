package ice.pilots.html4;

/**
 * A table cell; vadd is the offset its vertical alignment adds.
 */
class TableCellBox extends BlockBox {
    int vadd;

    TableCellBox(DElement e, CSSAttribs css, CSSLayout layout, byte layoutMode) {
        super(e, css, layout, layoutMode);
    }
}
