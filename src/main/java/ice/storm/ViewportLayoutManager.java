/*
 * Lays out a viewport's container by asking the viewport for its current pilot and component on
 * every call, so it keeps no state of its own. The content gets the area inside the insets. A
 * pilot's doc pane is sized there first, and only without one is the bare component sized.
 */
package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Gives a viewport's content the whole container: the pilot's pane lays itself out there, or
 * else the pilot's component is sized to it.
 */
public class ViewportLayoutManager implements LayoutManager {
    private final Viewport viewport;

    public ViewportLayoutManager(Viewport viewport) {
        this.viewport = viewport;
    }

    /**
     * Nothing is recorded, because the component to size is read from the viewport at layout time.
     */
    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        Component c = viewport.getPilotComponent();
        return c != null ? c.getPreferredSize() : new Dimension(0, 0);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(0, 0);
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        // For example, a 400x300 container with insets of 10 on every side gives 380x280 at
        // (10,10).
        int w = parent.getWidth() - in.left - in.right;
        int h = parent.getHeight() - in.top - in.bottom;
        Pilot pilot = viewport.getPilot();
        DocPane pane = pilot != null ? pilot.getDocPane() : null;
        Component c = viewport.getPilotComponent();
        // When a pane exists, the component is not given bounds here.
        if (pane != null) {
            pane.revalidate(in.left, in.top, w, h);
        }
        else if (c != null) {
            c.setBounds(in.left, in.top, w, h);
        }
    }
}
