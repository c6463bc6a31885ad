package ice.pilots.html4;

/**
 * A group of table rows, linked from firstRow through next.
 */
class TableRowGroupBox extends BlockBox {
    CSSBox firstRow;

    TableRowGroupBox(DElement e, CSSAttribs css, CSSLayout layout, byte layoutMode) {
        super(e, css, layout, layoutMode);
    }
}
