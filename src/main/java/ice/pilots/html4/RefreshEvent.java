package ice.pilots.html4;

import ice.storm.Viewport;

/**
 * Revalidates a layout on the event thread a little after the document changed.
 */
class RefreshEvent implements Runnable {
    /** The onload blocker tag of the load session the refresh holds back. */
    Object onloadTag;
    private CSSLayout layout;

    RefreshEvent(CSSLayout layout) {
        this.layout = layout;
    }

    void postToEventThread(long delay) {
        layout.doc.pilot.getStorm().runOnEventThreadLater(this, delay);
    }

    /**
     * Lays the document out again, then lets the onload it held back go.
     */
    public void run() {
        ThePilot pilot = layout.doc.pilot;
        try {
            if (!pilot.isDisposed())
                layout.eventThreadRevalidate();
        } finally {
            Viewport vp = pilot.getPilotViewport();
            if (onloadTag != null && vp != null)
                vp.removeOnloadBlocker(onloadTag, layout);
        }
    }
}
