package ice.pilots.html4;

/**
 * A table row: its cells, placed by the table.
 */
class TableRowBox extends BlockBox {
    TableRowBox(DElement e, CSSAttribs css, CSSLayout layout, byte layoutMode) {
        super(e, css, layout, layoutMode);
    }
}
