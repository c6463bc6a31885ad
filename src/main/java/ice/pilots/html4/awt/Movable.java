package ice.pilots.html4.awt;

import ice.pilots.html4.ObjectBox;

/**
 * A component of the pane that follows the box it is shown in.
 */
interface Movable {
    ObjectBox getBox();

    /**
     * Moves the component to x, y in its parent and shows or hides it.
     */
    void syncDom(int x, int y, boolean visible);
}
