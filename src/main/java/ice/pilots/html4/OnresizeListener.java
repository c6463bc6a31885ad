package ice.pilots.html4;

import java.awt.event.ComponentAdapter;

/**
 * Sends a frameset's resize event when its viewport changes size.
 */
class OnresizeListener extends ComponentAdapter {
    OnresizeListener(DElement frameset, DDocument doc) { throw new UnsupportedOperationException("GAP: frames"); }
}
