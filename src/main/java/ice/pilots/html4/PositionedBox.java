package ice.pilots.html4;

/**
 * A relatively, absolutely or fixed positioned block.
 */
class PositionedBox extends BlockBox {
    PositionedBox(DElement e, CSSAttribs css, CSSLayout layout, byte layoutMode) {
        super(e, css, layout, layoutMode);
    }

    /** Moves the box, as a script changing its left or top does. */
    void changeTopAndLeft(int dLeft, int dTop) {
        ox += dLeft;
        oy += dTop;
        reqRepaint();
    }
}
