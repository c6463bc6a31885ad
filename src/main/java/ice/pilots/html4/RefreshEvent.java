package ice.pilots.html4;

/**
 * Revalidates a layout on the event thread a little after the document changed.
 */
class RefreshEvent {
    /** The onload blocker tag of the load session the refresh holds back. */
    Object _loadSessionTag;

    RefreshEvent(CSSLayout layout) { throw new UnsupportedOperationException("GAP: layout"); }
    void postToEventThread(long delay) { throw new UnsupportedOperationException("GAP: layout"); }
}
