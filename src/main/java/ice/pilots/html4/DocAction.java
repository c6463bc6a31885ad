package ice.pilots.html4;

/**
 * Work for the event thread that belongs to one document: it is dropped when the viewport shows
 * another document by the time it runs.
 */
abstract class DocAction implements Runnable {
    private DDocument doc;
    private int docId;

    DocAction(DDocument doc, int docId) {
        this.doc = doc;
        this.docId = docId;
    }

    protected abstract void doit(DDocument doc);

    void postToEventThread(long delay) {
        doc.getPilot().getStorm().runOnEventThreadLater(this, delay);
    }

    public void run() {
        ThePilot pilot = doc.getPilot();
        if (!pilot.isDisposed() && pilot.getPilotViewport().getDocumentId() == docId)
            doit(doc);
    }
}
