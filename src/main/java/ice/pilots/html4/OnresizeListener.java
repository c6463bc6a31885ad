package ice.pilots.html4;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Sends a frameset's resize event when its viewport changes size. Once the viewport shows
 * another document, it takes itself off instead.
 */
class OnresizeListener extends ComponentAdapter {
    private DElement frameset;
    private DDocument doc;
    private int docId;

    OnresizeListener(DElement frameset, DDocument doc) {
        this.frameset = frameset;
        this.doc = doc;
        docId = doc.getPilot().getPilotViewport().getDocumentId();
    }

    public void componentResized(ComponentEvent e) {
        ThePilot pilot = doc.getPilot();
        if (pilot.isDisposed() || pilot.getPilotViewport().getDocumentId() != docId) {
            e.getComponent().removeComponentListener(this);
            return;
        }
        // 11 = resize
        doc.processEvent(11, frameset);
    }
}
