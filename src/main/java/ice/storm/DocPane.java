package ice.storm;

/**
 * The scrolling pane a pilot lays its document out in.
 */
public abstract class DocPane {
    public abstract int getPaneWidth();

    public abstract int getPaneHeight();

    public abstract int getScrollX();

    public abstract int getScrollY();

    public abstract void setScrollPosition(int x, int y);

    public abstract void updateScrollbars(boolean rtl);

    public abstract void setCursor(int cursor);

    public abstract void reqClear();

    public abstract void reqRepaint();

    /** Places the pane in the viewport's area of the container and lays it out. */
    public abstract void revalidate(int x, int y, int width, int height);
}
