package ice.storm;

import java.awt.Container;

/**
 * The old callback: the AWT windows of the top level viewports.
 * @see CallbackAdapter.OldCallbackWrap
 */
public interface StormCallback {
    Container createTopLevelContainer(Viewport viewport);

    void disposeTopLevelContainer(Viewport viewport);
}
