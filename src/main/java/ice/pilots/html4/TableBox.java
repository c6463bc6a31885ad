package ice.pilots.html4;

/**
 * The box of a table, holding its row groups.
 */
class TableBox extends BlockBox {
    TableBox(DElement e, CSSAttribs css, CSSLayout layout, byte layoutMode) {
        super(e, css, layout, layoutMode);
    }

    CSSBox getfirstRowGroup() { throw new UnsupportedOperationException("GAP: layout"); }
}
