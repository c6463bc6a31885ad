package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * A pilot shows one kind of content in a viewport. The factory creates it for a content type;
 * the storm sets <code>base</code> and <code>viewport</code>, then calls init, clear and parse.
 * Subclasses send what happens to the viewport's listeners through firePropertyChange.
 */
public abstract class Pilot {
    /** Set by the storm before init. */
    StormBase base;
    Viewport viewport;

    /**
     * Called once after creation with the component toolkit name, "awt" by default.
     */
    public void init(String toolkitName) {
    }

    /** Returns the component that shows the content, or null. */
    public abstract Component createComponent();

    /** Drops the current content before content of the given type is parsed. */
    public abstract void clear(String contentType);

    public abstract void parse(ContentLoader loader) throws IOException;

    public void parsingDone() {
    }

    /** Called when parsing is done and no onload blocker of the load is left. */
    public void onLoadingDone() {
    }

    public void stopLoading() {
    }

    public void dispose() {
    }

    public boolean refExists(String ref) {
        return false;
    }

    public void gotoRef(String ref) {
    }

    public void onLowMemory() {
    }

    public void suspend() {
    }

    public void resume() {
    }

    /** Shows the content at the zoom in fixed point, 0x0100 being 100 %; nothing by default. */
    protected void setZoom(int zoom) {
    }

    /** Returns a printer that lays the content out in pages, or null when it has none (the default). */
    public StormPrinter createPrinter() {
        return null;
    }

    /** Returns the state to restore when the page is shown again from history, or null. */
    public Object getSnapshot() {
        return null;
    }

    public void applySnapshot(Object snapshot) {
    }

    /** Returns the document tree of the content, or null for content without one. */
    public Document getDocument() {
        return null;
    }

    /** Returns the object scripts see as the window's document, or null for content without one. */
    public DynamicObject getDocumentObject() {
        return null;
    }

    /** Returns the pane that lays out the content, or null when the component is just sized. */
    public DocPane getDocPane() {
        return null;
    }

    public final StormBase getStorm() {
        return base;
    }

    public final Viewport getPilotViewport() {
        return viewport;
    }

    public final String getViewportId() {
        return viewport.getId();
    }

    public final Container getViewportContainer() {
        return viewport.getContainer();
    }

    public final Object getViewportProperty(String key) {
        return viewport.getProperty(key);
    }

    public final UrlMaster getUrlMaster() {
        return base.getUrlMaster();
    }

    public final boolean isStopRequested() {
        return viewport.isStopRequested();
    }

    /**
     * Repaints the content. A pilot without a component of its own is repainted through the
     * container it is drawn in.
     */
    public void refreshViewport() {
        Component c = viewport.getPilotComponent();
        if (c == null) {
            c = viewport.getContainer();
        }
        if (c != null) {
            c.repaint();
        }
    }

    /**
     * Loads a location into the target: null, "" or "_self" is this viewport, "_parent" and
     * "_top" its parent and top viewport, anything else a name or id ("_blank" opens a window).
     */
    public void renderContent(String location, String type, String target) {
        Viewport v = getTargetViewport(target);
        if (v == null) {
            base.renderContent(location, type, target);
            return;
        }
        base.renderContent(location, type, v);
    }

    /** Returns the viewport of a target as renderContent takes it, or null for a name or id. */
    public Viewport getTargetViewport(String target) {
        Viewport v = viewport;
        if ("_parent".equals(target)) {
            if (v.getParent() != null) {
                v = v.getParent();
            }
        }
        else if ("_top".equals(target)) {
            v = v.getTopParent();
        }
        else if (target != null && target.length() != 0 && !target.equals("_self")) {
            return null;
        }
        return v;
    }

    /**
     * Sends a message about this pilot's viewport to the storm's callback and listeners.
     */
    public void firePropertyChange(String name, Object oldValue, Object newValue) {
        base.sendViewportMessage(viewport, name, oldValue, newValue);
    }

    /** Adds every pilot of this pilot's class in the storm to v. */
    public void getAllPilotInstances(Vector v) {
        base.getAllPilotInstances(getClass(), v);
    }

    /** Called when the user enters or clicks into this pilot's viewport. */
    public void viewportBecameActive() {
        base.setActiveViewport(viewport);
    }

    // The window object of a script keeps what the script sets on it.

    public Object getDynamicValueOnWindow(DynamicObject window, String name, DynEnv env) {
        return window.getSlot(name, env);
    }

    public int setDynamicValueOnWindow(DynamicObject window, String name, Object value, DynEnv env) {
        window.setSlot(name, value, env);
        return 1;
    }

    public Object execDynamicMethodOnWindow(DynamicObject window, String name, Object[] args, DynEnv env) {
        return env.wrapVoid();
    }
}
