package ice.storm;

import ice.debug.Debug;
import ice.util.alg.IThread;
import ice.util.alg.Listeners;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A place where content is shown: a window, a frame or an embedded object. Viewports form a
 * tree under each top level viewport. Each has a pilot for its content, an AWT container the
 * pilot's component goes into, and a thread of its own that loads what is queued.
 */
public class Viewport {
    private static int idCount = 0;

    private final StormBase storm;
    private final String name;
    private final String id;
    private String historyId;
    private String location;
    private String baseUrl;
    private final Hashtable properties = new Hashtable();
    private ViewportGuiParams guiParams;
    private int zoom = 0x0100;
    private int documentId;
    private boolean frameArrayMember;

    private Viewport parent;
    private final Vector children = new Vector();

    protected Container container;
    protected Pilot pilot;
    private Component pilotComponent;

    private Object propertyListeners; // null, a PropertyChangeListener or an array of them

    /** What the viewport is doing: "loading" or "done". */
    String stateString;

    // the loading thread and what it is asked to do
    private Thread worker;
    private ContentLoader pending;
    private volatile boolean stopRequested;
    private boolean disposed;

    // onload blockers of the current load, which loadTag stands for
    private Object loadTag = new Object();
    private final Vector blockers = new Vector();
    private boolean loadDone;

    /**
     * @param name the viewport's name, or null
     */
    public Viewport(StormBase storm, String name) {
        this.storm = storm;
        this.name = name;
        synchronized (Viewport.class) {
            id = "vp" + (++idCount);
        }
        historyId = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return "Viewport[" + id + "," + name + "]";
    }

    public String getLocation() {
        return location;
    }

    public void setLocationUrl(String location) {
        this.location = location;
    }

    /** Returns the URL relative locations are resolved against: the base set, else the location. */
    public String getBaseUrl() {
        return baseUrl != null ? baseUrl : location;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    /** Returns the window features asked for this viewport, or null. */
    public ViewportGuiParams getGuiParams() {
        return guiParams;
    }

    public void setGuiParams(ViewportGuiParams guiParams) {
        this.guiParams = guiParams;
    }

    /** Returns the zoom in fixed point, 0x0100 being 100 %. */
    public int getZoom() {
        return zoom;
    }

    /** Sets the zoom in fixed point, 0x0100 being 100 %, and hands it to the pilot. */
    public void setZoom(int zoom) {
        this.zoom = zoom;
        if (pilot != null) pilot.setZoom(zoom);
    }

    /** Returns a number that changes whenever the viewport's content is cleared. */
    public int getDocumentId() {
        return documentId;
    }

    /** Marks this viewport as a frame, one of the parent's <code>window.frames</code>. */
    public void setFrameArrayMember() {
        frameArrayMember = true;
    }

    // the tree

    public Viewport getParent() {
        return parent;
    }

    public Viewport getTopParent() {
        Viewport v = this;
        while (v.parent != null) {
            v = v.parent;
        }
        return v;
    }

    /**
     * Adds a child. Its history id follows from this viewport's and its place, so the frames of
     * a page shown again from history find their own history again.
     */
    public void addChild(Viewport child) {
        synchronized (children) {
            child.parent = this;
            child.historyId = historyId + "/" + children.size();
            children.addElement(child);
        }
    }

    public Viewport getFirstChild() {
        synchronized (children) {
            return children.isEmpty() ? null : (Viewport) children.elementAt(0);
        }
    }

    public Viewport getNextSibling() {
        Viewport p = parent;
        if (p == null) {
            return null;
        }
        synchronized (p.children) {
            int i = p.children.indexOf(this) + 1;
            return i > 0 && i < p.children.size() ? (Viewport) p.children.elementAt(i) : null;
        }
    }

    public Enumeration getChildren() {
        return ((Vector) children.clone()).elements();
    }

    /** Finds the viewport of this subtree whose name or id is the given one. */
    public Viewport findViewportByName(String name) {
        if (name == null) {
            return null;
        }
        if (name.equals(this.name) || name.equals(id)) {
            return this;
        }
        for (Enumeration e = getChildren(); e.hasMoreElements(); ) {
            Viewport v = ((Viewport) e.nextElement()).findViewportByName(name);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    String getHistoryId() {
        return historyId;
    }

    public Viewport findViewportByHistoryId(String hid) {
        if (historyId.equals(hid)) {
            return this;
        }
        for (Enumeration e = getChildren(); e.hasMoreElements(); ) {
            Viewport v = ((Viewport) e.nextElement()).findViewportByHistoryId(hid);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Adds this viewport and all below it to v. */
    public void getViewAndAllChildren(Vector v) {
        v.addElement(this);
        for (Enumeration e = getChildren(); e.hasMoreElements(); ) {
            ((Viewport) e.nextElement()).getViewAndAllChildren(v);
        }
    }

    // container and pilot

    public Container getContainer() {
        return container;
    }

    public void setContainer(Container container) {
        this.container = container;
    }

    /** Returns the window that holds this viewport's tree, or null. */
    public Container getTopLevelContainer() {
        Container c = getTopParent().getContainer();
        while (c != null && !(c instanceof Window)) {
            c = c.getParent();
        }
        return c;
    }

    public Pilot getPilot() {
        return pilot;
    }

    /** Makes the pilot's component and puts it into the container, if there is one. */
    public void setPilot(Pilot pilot) {
        this.pilot = pilot;
        pilotComponent = pilot.createComponent();
        if (container != null && pilotComponent != null) {
            container.add(pilotComponent);
            container.validate();
        }
    }

    public Component getPilotComponent() {
        return pilotComponent;
    }

    public void removePilotComponent() {
        Component c = pilotComponent;
        pilotComponent = null;
        if (c != null && c.getParent() != null) {
            c.getParent().remove(c);
        }
    }

    public void removePilot() {
        Pilot p = pilot;
        pilot = null;
        removePilotComponent();
        if (p != null) {
            p.dispose();
        }
    }

    /** Drops what belongs to the shown document: its frames and embedded objects, its base URL. */
    public void clearContent() {
        documentId++;
        baseUrl = null;
        Viewport child;
        while ((child = getFirstChild()) != null) {
            child.dispose();
        }
    }

    // The script window object a scripter made for the viewport holds the variables of the
    // document's scripts; a new document, or a scripter unloaded, drops it.
    private DynamicObject windowObj;

    /** Returns the window object scripts see for this viewport, or null before a script ran. */
    public synchronized DynamicObject getWindowObj() {
        return windowObj;
    }

    public synchronized void setWindowObj(DynamicObject windowObj) {
        this.windowObj = windowObj;
    }

    public synchronized void removeWindowVariables() {
        windowObj = null;
    }

    public synchronized void clearWindowObj() {
        windowObj = null;
    }

    public void dispose() {
        stopLoading();
        synchronized (this) {
            disposed = true;
            notifyAll();
        }
        clearContent();
        removePilot();
        Viewport p = parent;
        if (p != null) {
            p.children.removeElement(this);
        }
    }

    // listeners

    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        propertyListeners = Listeners.add(propertyListeners, l);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        propertyListeners = Listeners.remove(propertyListeners, l);
    }

    public Object getPropertyListeners() {
        return propertyListeners;
    }

    // loading

    /**
     * Hands the loader to this viewport's loading thread. A loader queued before the thread took
     * the previous one replaces it.
     */
    public void queueRenderContent(ContentLoader loader) {
        synchronized (this) {
            if (disposed) {
                return;
            }
            pending = loader;
            if (worker == null) {
                worker = new IThread(new Runnable() {
                    public void run() {
                        renderLoop();
                    }
                }, "Loader " + id);
                worker.setDaemon(true);
                worker.start();
            }
            notifyAll();
        }
    }

    private void renderLoop() {
        for (;;) {
            ContentLoader loader;
            synchronized (this) {
                while (pending == null && !disposed) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (disposed) {
                    return;
                }
                loader = pending;
                pending = null;
                stopRequested = false;
                loadTag = new Object();
                blockers.removeAllElements();
                loadDone = false;
            }
            stateString = "loading";
            try {
                storm.do_render_content(loader, this);
            } catch (RuntimeException e) {
                if (Debug.ex) Debug.ex(e);
            }
            stateString = "done";
            boolean done;
            synchronized (this) {
                loadDone = !stopRequested && loader.getException() == null;
                done = loadDone && blockers.isEmpty();
            }
            if (done) {
                loadingDone();
            }
        }
    }

    private void loadingDone() {
        Pilot p = pilot;
        if (p != null) {
            p.onLoadingDone();
        }
    }

    /**
     * Returns true on this viewport's loading thread once the load it runs is to stop.
     */
    public boolean isStopRequested() {
        return stopRequested && Thread.currentThread() == worker;
    }

    /** Stops the running load and drops the one queued. */
    public void stopLoading() {
        synchronized (this) {
            stopRequested = true;
            pending = null;
        }
        Pilot p = pilot;
        if (p != null) {
            p.stopLoading();
        }
    }

    /**
     * Holds back the pilot's onLoadingDone until the blocker is removed.
     * @return the tag of the current load, to hand back to removeOnloadBlocker
     */
    public synchronized Object addOnloadBlocker(Object blocker) {
        blockers.addElement(blocker);
        return loadTag;
    }

    public void removeOnloadBlocker(Object tag, Object blocker) {
        synchronized (this) {
            if (tag != loadTag || !blockers.removeElement(blocker) || !blockers.isEmpty() || !loadDone) {
                return;
            }
        }
        loadingDone();
    }
}
