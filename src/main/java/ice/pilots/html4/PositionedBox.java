package ice.pilots.html4;

/**
 * A relatively, absolutely or fixed positioned block.
 */
class PositionedBox extends BlockBox {
    PositionedBox(DElement e, CSSAttribs css, CSSLayout layout, byte layoutMode) {
        super(e, css, layout, layoutMode);
    }

    void changeTopAndLeft(int dLeft, int dTop) { throw new UnsupportedOperationException("GAP: layout"); }
}
