package ice.pilots.html4;

import java.awt.Component;
import java.awt.event.MouseAdapter;

/**
 * Lets the user drag the border between frames.
 */
class FramesDivider extends MouseAdapter {
    FramesDivider(Component divider) { throw new UnsupportedOperationException("GAP: frames"); }
    void setProperty(String name, String value) { throw new UnsupportedOperationException("GAP: frames"); }
}
