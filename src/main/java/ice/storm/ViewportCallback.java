package ice.storm;

import java.awt.Container;

/**
 * The application side of the viewports: it makes and disposes the windows of top level
 * viewports and hears every viewport message.
 */
public interface ViewportCallback {
    void init(StormBase storm);

    void processViewportMessage(Viewport viewport, String name, Object oldValue, Object newValue);

    /** Returns the container the viewport's content goes into, or null. */
    Container createTopLevelContainer(Viewport viewport);

    void disposeTopLevelContainer(Viewport viewport);
}
