package ice.pilots.html4;

/**
 * A meta refresh: loads url into the document's viewport, unless it shows another document by
 * then. The caller posts it with the delay.
 */
class RefreshItem extends DocAction {
    private String url;

    RefreshItem(DDocument doc, String url, int timeout) {
        super(doc, doc.getPilot().getPilotViewport().getDocumentId());
        this.url = url;
    }

    protected void doit(DDocument doc) {
        ThePilot pilot = doc.getPilot();
        pilot.getStorm().renderContent(url, null, pilot.getPilotViewport());
    }
}
