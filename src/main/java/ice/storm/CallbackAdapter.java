/*
 * Supplies empty defaults for the viewport callback methods, so subclasses override only what they
 * need, and keeps the storm passed to init. A static helper defers a container request into a
 * BoxedCode. A nested wrapper lets a StormCallback act as the viewport callback by forwarding
 * container creation and disposal to it.
 */
package ice.storm;

import ice.util.security.BoxedCode;

import java.awt.Container;

/**
 * A ViewportCallback that does nothing, to extend.
 */
public class CallbackAdapter implements ViewportCallback {
    /**
     * Stays null until init runs.
     */
    protected StormBase storm;

    public void init(StormBase storm) {
        this.storm = storm;
    }

    public void processViewportMessage(Viewport viewport, String name, Object oldValue, Object newValue) {
    }

    public Container createTopLevelContainer(Viewport viewport) {
        return null;
    }

    public void disposeTopLevelContainer(Viewport viewport) {
    }

    /** Returns code that asks the callback for the viewport's container. */
    static BoxedCode box_createTopLevelContainer(final ViewportCallback callback, final Viewport viewport) {
        // The callback is asked only when run is called, and run returns its container unchanged.
        return new BoxedCode() {
            public Object run() {
                return callback.createTopLevelContainer(viewport);
            }
        };
    }

    /**
     * Serves a StormCallback as the viewport callback.
     */
    static class OldCallbackWrap extends CallbackAdapter {
        final StormCallback oldCallback;

        OldCallbackWrap(StormCallback oldCallback) {
            this.oldCallback = oldCallback;
        }

        void registerWith(StormBase storm) {
            storm.setViewportCallback(this);
        }

        /**
         * Messages still reach the inherited empty processViewportMessage; only the container
         * calls go to the wrapped callback.
         */
        public Container createTopLevelContainer(Viewport viewport) {
            return oldCallback.createTopLevelContainer(viewport);
        }

        public void disposeTopLevelContainer(Viewport viewport) {
            oldCallback.disposeTopLevelContainer(viewport);
        }
    }
}
