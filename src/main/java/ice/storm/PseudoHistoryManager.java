package ice.storm;

import java.beans.PropertyChangeEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A history for each viewport: the pages before and after the one shown, kept by the viewport's
 * history id. A page is shown again through a new loader of its location, marked as coming
 * from history, and gets back the pilot's snapshot taken when it was left.
 */
public class PseudoHistoryManager implements HistoryManager {
    private final StormBase storm;
    private final Hashtable histories = new Hashtable(); // history id -> History

    /** The pages of one viewport; the current one is last of back. */
    private static class History {
        final Vector back = new Vector();
        final Vector forward = new Vector();

        Entry current() {
            return back.isEmpty() ? null : (Entry) back.lastElement();
        }
    }

    private static class Entry {
        final ContentLoader content;
        Object snapshot;

        Entry(ContentLoader content) {
            this.content = content;
        }
    }

    public PseudoHistoryManager(StormBase storm) {
        this.storm = storm;
    }

    private History history(Viewport viewport, boolean create) {
        synchronized (histories) {
            History h = (History) histories.get(viewport.getHistoryId());
            if (h == null && create) {
                h = new History();
                histories.put(viewport.getHistoryId(), h);
            }
            return h;
        }
    }

    private History history(String target) {
        Viewport v = storm.findViewportByName(target);
        return v == null ? null : history(v, false);
    }

    public void goingSomewhere(ContentLoader content, String viewportId) {
        Viewport v = storm.findViewportByName(viewportId);
        if (v == null || content.isFromHistory() || content.getLocation() == null) {
            return;
        }
        History h = history(v, true);
        synchronized (h) {
            h.back.addElement(new Entry(content));
            h.forward.removeAllElements();
        }
    }

    public boolean canGoBack(String target) {
        History h = history(target);
        return h != null && h.back.size() > 1;
    }

    public boolean canGoForward(String target) {
        History h = history(target);
        return h != null && !h.forward.isEmpty();
    }

    public void goBack(String target) {
        move(target, true);
    }

    public void goForward(String target) {
        move(target, false);
    }

    private void move(String target, boolean back) {
        Viewport v = storm.findViewportByName(target);
        History h = v == null ? null : history(v, false);
        if (h == null) {
            return;
        }
        synchronized (h) {
            if (back ? h.back.size() < 2 : h.forward.isEmpty()) {
                return;
            }
            keepSnapshot(v, h.current());
            if (back) {
                h.forward.insertElementAt(h.back.lastElement(), 0);
                h.back.removeElementAt(h.back.size() - 1);
            }
            else {
                h.back.addElement(h.forward.elementAt(0));
                h.forward.removeElementAt(0);
            }
        }
        show(v, h);
    }

    /** Shows the current page of the target again. */
    public void reload(String target) {
        Viewport v = storm.findViewportByName(target);
        History h = v == null ? null : history(v, false);
        if (h != null) {
            keepSnapshot(v, h.current());
            show(v, h);
        }
    }

    // keeps the state of the page the viewport leaves
    private static void keepSnapshot(Viewport v, Entry e) {
        Pilot pilot = v.getPilot();
        if (e != null && pilot != null) {
            e.snapshot = pilot.getSnapshot();
        }
    }

    private void show(Viewport v, History h) {
        Entry e = h == null ? null : h.current();
        if (e == null) {
            return;
        }
        ContentLoader content = new ContentLoader(e.content.getLocation(), null);
        content.setReferer(e.content.getRequestProperty("referer"));
        content.postData = e.content.postData;
        content.postType = e.content.postType;
        content.fromHistory = true;
        storm.renderViewportContent(content, v);
    }

    /**
     * Takes the snapshot of the page a viewport leaves, gives it back when the page is shown
     * again, and loads the frames of a frameset shown from history.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        String name = evt.getPropertyName();
        Viewport v = (Viewport) evt.getSource();
        if (name.equals("contentLoading") && evt.getOldValue() instanceof ContentLoader) {
            boolean fromHistory = ((ContentLoader) evt.getOldValue()).isFromHistory();
            History h = history(v, false);
            Entry e = h == null ? null : h.current();
            Pilot pilot = v.getPilot();
            if ("request".equals(evt.getNewValue()) && !fromHistory) {
                keepSnapshot(v, e);
            }
            else if ("end".equals(evt.getNewValue()) && fromHistory && e != null && e.snapshot != null && pilot != null) {
                pilot.applySnapshot(e.snapshot);
            }
        }
        else if (name.equals("viewport") && "childrenReady".equals(evt.getNewValue())) {
            for (Enumeration c = v.getChildren(); c.hasMoreElements(); ) {
                Viewport child = (Viewport) c.nextElement();
                show(child, history(child, false));
            }
        }
    }
}
