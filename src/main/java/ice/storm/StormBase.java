package ice.storm;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.alg.IThread;
import ice.util.alg.Listeners;
import ice.util.alg.Session;
import ice.util.awt.TimedAWTExecutor;
import ice.util.memory.MemoryManager;
import ice.util.security.SecurityKit;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class provides Storm functionality common to both applet and application.
 */
public class StormBase {
    /** Version number string */
    public static final String VERSION = "v5_4_3";
    public static final String EXPIRES_STRING = "EXPIRY_DATE_TEXT";
    public static final String EXPIRES_LONG = "988668001910L";

    static {
        // The banner is traced when Debug.trace is on. Otherwise it is printed unless
        // ice.browser.verbose is false.
        if (Debug.trace) {
            Debug.traceAsIs("ICEbrowser "+VERSION);
        }
        else if (Defs.booleanProperty("ice.browser.verbose",true)) {
            System.out.println("ICEbrowser "+VERSION);
            System.out.println("(c) Example Software Corp.");
        }
        // The http.agent system property is set when the class loads. If ice.browser.http.agent is
        // not set, the value is built from VERSION and the Java and OS properties, in the form
        // "ICE Browser/VERSION (Java version; os.name os.version os.arch)".
        String httpAgent = Defs.property("ice.browser.http.agent");
        if (httpAgent == null) {
            httpAgent = 
                "ICE Browser/"+VERSION+
                " (Java "+Defs.property("java.version")+
                "; "+Defs.property("os.name")+
                " "+Defs.property("os.version")+
                " "+Defs.property("os.arch")+
                ")"
            ;
        }
        Defs.setSystemProperty("http.agent",httpAgent);
    }

    /**
     * Creates a new StormBase with a new local session.
     * @see #StormBase(Session)
     * @see ice.util.alg.Session
     */
    public StormBase() {
        this(new Session());
    }

    /**
     * Creates a new StormBase.
     * @param  session  the session which this StormBase belongs to
     * @see ice.util.alg.Session
     */
    public StormBase(final Session session) {
        this.session = session;
        readMemoryCheckPeriod();
        // One DefaultFactory serves as both the pilot factory and the URL class loader factory
        // until either one is replaced.
        DefaultFactory factory = new DefaultFactory();
        factory.loadDefaultResources();
        pilotFactory         = factory;
        urlClassLoaderFactory = factory;
        setHistoryManager(new PseudoHistoryManager(this));
        // a PseudoHistoryManager must be registered with the storm as a property listener manually
        addPropertyChangeListener(getHistoryManager(),null);

        clearAllMethod = Defs.getMethod("ice.net.ConnectionManager","clearAll",null);
    }

    /**
     * Returns a session to which this StormBase belongs
     * @return  current session
     * @see ice.util.alg.Session
     */
    public final Session getSession() {
        return session;
    }

    /**
     * Guards the viewport list, the root listener set, the scripter cache and the active viewport.
     */
    private final Object lock = new Object();

    // history manager shared by all viewports

    private HistoryManager historyManager;
    private PilotFactory pilotFactory;
    private URLClassLoaderFactory urlClassLoaderFactory;
    private String componentToolkitName = "awt";

    // behaviour options

    private static final boolean disablePilotReuse = Defs.booleanProperty("ice.storm.disable_pilot_reuse");

    private Container rootContainer;
    private ViewportCallback viewportCallback;
    private ScripterCallback scripterCallback;
    /**
     * Keyed by ScripterInfo and filled by getScripter.
     */
    private Hashtable  scripterCache = new Hashtable();

    // all available top level viewports must be in this list

    /** List of viewports in an internal Vector */
    private Vector viewports = new Vector();

    /** Initial viewport name if no viewports were created yet. */
    String initialViewportName;

    // notifications

    private Viewport activeViewport;
    private Object propertyListeners; // type = null, PropertyChangeListener or PropertyChangeListener[]

    /**
     * Used as a set of disabled MIME types, with the type as both key and value.
     */
    private Hashtable disabledMimeTypes = new Hashtable();

    // runOnEventThreadLater

    private TimedAWTExecutor awtExecutor;

    /**
     * Gets the URL master used for resolving relative URLs.
     * @return  current URL master
     * @see ice.storm.UrlMaster
     */
    public UrlMaster getUrlMaster() {
        // Fetched from the session on first use, then cached for this instance.
        UrlMaster master = this.urlMaster;
        if (null == master) {
            master = UrlMaster.get(session);
            this.urlMaster = master;
        }
        return master;
    }

    // for url resolver

    private UrlMaster urlMaster;

    // time of the last detected redirect loop
    private final long redirectLoopTime[] = new long[1];
    private Method clearAllMethod = null;
    private MemoryCheck memoryCheck;
    /**
     * Fixed at construction. It is on only when Debug.trace is on and the property is set.
     */
    private final boolean traceViewportMessages = Debug.trace && Defs.booleanProperty("ice.storm.trace_viewport_messages");
    private Session session;

    // Memory Check

    private void readMemoryCheckPeriod() {
        // No memory-check thread is started unless the property parses to a positive number of
        // milliseconds. For example, "5000" checks every 5 seconds. An unparsable value is only
        // logged.
        String period = Defs.sysProperty("ice.browser.memoryCheck.period");
        if (period != null) {
            long timing = 0;
            try {
                timing = Long.parseLong(period);
            } catch (RuntimeException e) {
                if (Debug.ex) Debug.ex(e);
            }
            if (timing > 0) {
                memoryCheck = new MemoryCheck(timing);
            }
        }
    }

    void onLowMemory() {
        // Top level viewports are visited from last to first. Each tree is freed children first,
        // before its own pilot.
        Object[] tops;
        synchronized (lock) {
            tops = viewports.toArray();
        }
        int i = tops.length;
        while (i != 0) {
            freeViewport((Viewport) tops[--i]);
        }
    }

    private void freeViewport(Viewport viewport) {
        Viewport child = viewport.getFirstChild();
        while (child != null) {
            freeViewport(child);
            child = child.getNextSibling();
        }
        Pilot pilot = viewport.getPilot();
        if (pilot != null) {
            pilot.onLowMemory();
        }
    }

    /** 
     * Low-level timer used for low-memory profile.  
     * The period in ms is set with the ice.browser.memoryCheck.period property.
     */
    class MemoryCheck implements Runnable {
        boolean shouldStop;

        long  checkInterval;
        
        MemoryManager memoryManager = MemoryManager.getInstance();

        MemoryCheck(long checkInterval) {
            this.checkInterval = checkInterval;
            Thread t = new IThread(this,"Memory Check");
            // As a daemon, the checking thread does not keep the JVM alive.
            t.setDaemon(true);
            // bring slighlty down to allow controll from other threads
            int priority = t.getPriority();
            // The priority is lowered by one only when it is above the minimum.
            if (priority > Thread.MIN_PRIORITY) {
                try { t.setPriority(priority - 1); }
                catch (RuntimeException e) {
                    if (Debug.ex) Debug.ex(e);
                }
            }
            t.start();
        }

        public void run() {
            while (!shouldStop) {
                // allow someone else to run
                try { Thread.sleep(checkInterval); } 
                catch (InterruptedException e) {
                    if (Debug.ex) Debug.ex(e);
                }
                checkMemory();
            }
        }

        private void checkMemory() {
            if (memoryManager.isLowMemory()) {
                onLowMemory();
            }
        }
    }

    /**
     * Sets the HistoryManager for this StormBase.  It is initialized to a PseudoHistoryManager
     * in the constructor.
     * @param  newManager  the new history manager
     * @see ice.storm.HistoryManager
     * @see ice.storm.PseudoHistoryManager
     */
    public final void setHistoryManager(HistoryManager newManager) {
        historyManager = newManager;
    }

    /**
     * Gets the HistoryManager for this StormBase.
     * @return  history manager
     * @see #setHistoryManager(HistoryManager)
     * @see ice.storm.HistoryManager
     * @see ice.storm.PseudoHistoryManager
     */
    public final HistoryManager getHistoryManager() {
        return historyManager;
    }

    /**
     * Gets the ScripterFactory for this StormBase.
     * @return current scripter factory
     * @see ice.storm.scripter.ScripterFactory
     */
    public final ScripterFactory getScripterFactory() {
        // The scripter factory is always the current pilot factory, so setPilotFactory replaces
        // both.
        return getPilotFactory();
    }

    /**
     * Sets the PilotFactory for this StormBase.  The default PilotFactory will be installed 
     * if this method is not called.
     * @param  factory  the new pilot factory
     * @see ice.storm.PilotFactory
     * @see ice.pilots.html4.DefaultFactory
     */
    public final void setPilotFactory(PilotFactory factory) {
        pilotFactory = factory;
    }

    /**
     * Gets the PilotFactory for this StormBase.  The default PilotFactory is initialized
     * in the constructor.
     * @return  current pilot factory
     * @see #setPilotFactory(PilotFactory)
     * @see ice.storm.PilotFactory
     * @see ice.pilots.html4.DefaultFactory
     */
    public final PilotFactory getPilotFactory() {
        return pilotFactory;
    }

    public final void setURLClassLoaderFactory(URLClassLoaderFactory factory) {
        urlClassLoaderFactory = factory;
    }

    public final URLClassLoaderFactory getURLClassLoaderFactory() {
        return urlClassLoaderFactory;
    }

    // component toolkit fields

    /**
     * Sets the ComponentToolkit for this StormBase.  The default is "awt", so if another
     * toolkit is desired, it must be set here.
     * @param  fw  new component toolkit name
     * @see #getComponentToolkitName()
     */
    public final void setComponentToolkitName(String fw) {
        componentToolkitName = fw;
    }

    /**
     * Gets the ComponentToolkit for this StormBase.
     * @return  current component toolkit name
     * @see #setComponentToolkitName(String)
     */
    public final String getComponentToolkitName() {
        return componentToolkitName;
    }

    // component methods

    /**
     * <p/>
     * Called by applet for a single viewport backed by a single AWT container. The
     * applet's root container will then be used to display all content locations
     * loaded with renderContent. Does nothing if a viewport callback or a
     * root container is already set.
     * </p>
     * @param c already constructed container, typically Applet
     * @param  defaultViewportName  initial viewport name or null
     */
    public final void setContainer(Container c, String defaultViewportName) {
        // Once either a viewport callback or a root container is set, later calls do nothing. The
        // single viewport is created and configured at once.
        if (viewportCallback != null || rootContainer != null) return;
        rootContainer = c;
        configureViewport(new Viewport(this,defaultViewportName));
    }

    /**
     * @return the single AWT container configured by the setContainer method
     * @param  c  ignored
     */
    public final Container getContainer(Container c) {
        return rootContainer;
    }

    // callback methods

    /**
     * Set a StormCallback.
     * Unfortunately, the StormCallback interface has some AWT dependent methods 
     * indicating that the look and feel of Storm-based application is determined
     * by the Applet connected with it.
     * @param  callback  the StormCallback for this StormBase
     * @see   ice.storm.StormCallback
     * @see   java.applet.Applet
     * @see   ice.storm.CallbackAdapter
     */
    public final void setCallback(StormCallback callback) {
        (new CallbackAdapter.OldCallbackWrap(callback)).registerWith(this);
    }

    /**
     * Get the frame-based StormCallback.  If the viewport callback is not the
     * CallbackAdapter that setCallback made, then null will be returned.
     * @return  the StormCallback
     * @see ice.storm.StormCallback
     */
    public final StormCallback getCallback() {
        return (viewportCallback instanceof CallbackAdapter.OldCallbackWrap)? ((CallbackAdapter.OldCallbackWrap)viewportCallback).oldCallback :null;
    }

    /**
     * Get the ViewportCallback for this StormBase.
     * @return  the ViewportCallback
     * @see ice.storm.ViewportCallback
     */
    public final ViewportCallback getViewportCallback() {
        return viewportCallback;
    }

    /**
     * Set a ViewportCallback.  If an AWT based callback is needed for the Storm-based
     * application, then an CallbackAdapter object must be used. Ignored once a
     * root container is set.
     * @param  callback  the ViewportCallback
     * @see ice.storm.ViewportCallback
     * @see ice.storm.CallbackAdapter
     */
    public final void setViewportCallback(ViewportCallback callback) {
        // A root container rules out a callback. A null callback fails at init().
        if (rootContainer != null) return;
        viewportCallback = callback;
        viewportCallback.init(this);
    }

    /**
     * Gets the ScripterCallback for this Storm.  By default, ScripterCallback is not
     * set.
     * @return  the ScripterCallback
     * @see ice.storm.ScripterCallback
     */
    public final ScripterCallback getScripterCallback() {
        return scripterCallback;
    }

    /**
     * Sets the ScripterCallback for this Storm.
     * @param  callback  the ScripterCallback
     * @see ice.storm.ScripterCallback
     */
    public final void setScripterCallback(ScripterCallback callback) {
        scripterCallback = callback;
    }

    // notifications

    /**
     * Set the "active viewport".
     * @param viewport last viewport entered or clicked into
     */
     public void setActiveViewport(Viewport viewport) {
        activeViewport = viewport;
    }

    /**
     * Get the "active" viewport, historically the last one that had something
     * clicked in it.
     * @return activeViewport
     */
    public Viewport getActiveViewport() {
        return activeViewport;
    }
    
    /**
     * <p/>
     * Register a property listener.
     * </p><p>
     * The listeners are organised in a tree hierarchy that matches the viewport
     * hierarchy. Events generated in a viewport are delivered first to the
     * viewport's listeners but then propagate up through the viewport tree to
     * the root listeners. This enables a viewport-bound component to
     * capture just events for that particular viewport or receive events from
     * all viewports by registering at the root.
     * </p>
     * @param l PropertyChangeListener
     * @param viewport the name of the interested viewport, or null for the root
     * @see #removePropertyChangeListener
     */
    public void addPropertyChangeListener(PropertyChangeListener l, String viewport) {
        if (viewport == null) {
            synchronized (lock) {
                propertyListeners = Listeners.add(propertyListeners, l);
            }
        }
        else {
            Viewport v = findViewportByName(viewport);
            if (v != null) {
                v.addPropertyChangeListener(l);
            }
        }
    }

    /**
     * Remove a property listener.
     * Opposite of the above.
     * @param viewport the name of the viewport from which the listener is to be removed, or null
     * @see #addPropertyChangeListener(PropertyChangeListener,String)
     */
    public void removePropertyChangeListener(PropertyChangeListener l, String viewport) {
        if (viewport == null) {
            synchronized (lock) {
                propertyListeners = Listeners.remove(propertyListeners, l);
            }
        }
        else {
            Viewport v = findViewportByName(viewport);
            if (v != null) {
                v.removePropertyChangeListener(l);
            }
        }
    }

    /**
     * This method is called by pilots to inform the storm of things
     * happening inside the viewport. The message is passed to the viewport
     * callback and then to the property listeners of the viewport, its
     * ancestors and the root.
     * @param viewport
     * @param what
     * @param oldValue
     * @param newValue
     * @return true if received okay
     */
    boolean sendViewportMessage(Viewport viewport, String what, Object oldValue, Object newValue) {
        if (viewport == null) Debug.bug();
        if (traceViewportMessages && Debug.trace) {
            Debug.trace(viewport+", "+what+", "+oldValue+", "+newValue);
        }
        // delegate to old callback
        if (viewportCallback != null) {
            // If the viewport callback throws or runs out of memory, no property listener at any
            // level is notified, and false is returned.
            try {
                viewportCallback.processViewportMessage(viewport,what,oldValue,newValue);
            }
            catch (OutOfMemoryError eek1) { 
                if (Debug.ex) Debug.ex(eek1);
                return false;
            }
            catch (RuntimeException eek) {
                if (Debug.ex) Debug.ex(eek);
                return false;
            }
        }

        boolean went_okay = true;
        PropertyChangeEvent e = null;
        // Walks from the viewport up through its parents. The extra pass with t == null delivers
        // to the root listeners and ends the loop. The event is built once, only when some level
        // has listeners, and the same object goes to every level.
        for (Viewport t = viewport; ; t = t.getParent()) {
            Object tree;
            if (t == null) {
                tree = propertyListeners;
            }
            else {
                tree = t.getPropertyListeners();
            }
            if (tree != null) {
                if (e == null) {
                    e = new PropertyChangeEvent(viewport, what, oldValue, newValue);
                }
                // A failure at one level does not stop delivery to the higher levels. It only
                // turns the result false.
                went_okay &= dispatchEvent(tree, e);
            }
            if (t == null) {
                break;
            }
        }
        return went_okay;
    }

    // returns false if a listener fails or runs out of memory

    private static boolean dispatchEvent(final Object tree, final PropertyChangeEvent e) {
        if (null==tree) Defs.badArg();
        boolean went_okay = true;
        // Listeners.get is read until it yields null, which marks the end of the listener set.
        for (int i = 0; ; i++) {
            PropertyChangeListener l = (PropertyChangeListener)Listeners.get(tree, i);
            if (l == null) {
                break;
            }
            try {
                l.propertyChange(e);
            }
            catch (OutOfMemoryError eek) {
                if (Debug.ex) Debug.ex(eek);
                return false;
            }
            catch (RuntimeException eek) {
                // add excepion info and continue.
                if (Debug.ex) Debug.ex(eek);
                went_okay = false;
                // Should also get called for remaining listeners
            }
        }
        return went_okay;
    }

    /**
     * Check if the given mime type is enabled and supported by any pilot.
     * @param mimeType the mime type
     * @return true if the mime type is enabled and can be rendered
     */
    public boolean isMimeTypeEnabled(String mimeType) {
        // The disabled set takes precedence. Otherwise the type is enabled only if some pilot info
        // supports it. A null factory or a null enumeration gives false.
        if (mimeType != null && disabledMimeTypes.containsKey(mimeType)) {
            return false;
        }
        PilotFactory factory = getPilotFactory();
        if (factory != null) {
            Enumeration e = factory.getAllPilotInfos();
            if (e != null) {
                while (e.hasMoreElements()) {
                    PilotInfo pi = (PilotInfo)e.nextElement();
                    if (pi.isSupportedContentType(mimeType)) {
                        // the mimetype can be rendered
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Enable or disable a mime type.
     * @param mimeType the mime type
     * @param enable true if it is enabled
     */
    public void setMimeTypeEnabled(String mimeType, boolean enable) {
        // The table is used as a set, with the type as both key and value. It is changed only when
        // the requested state differs from the current one.
        Object enabled = disabledMimeTypes.get(mimeType);
        if (enabled != null && enable) {
            disabledMimeTypes.remove(mimeType);
        }
        else if (enabled == null && !enable) {
            disabledMimeTypes.put(mimeType, mimeType);
        }
    }

    // STORM METHODS

    /**
     * <p/>
     * Use this method to display new HTML contents in the specified viewport.
     * If no viewport of the given name exists, a new top level viewport is
     * created. The name "_blank" is treated like null.
     * </p>
     * @param location new URL (relative or absolute)
     * @param content_type IANA MIME type name of the content, case-sensitive.
     * @param viewport_name existing or additional (new) viewport
     * @see #renderContentFully
     * @see ice.storm.StormBase#newTopLevelViewport
     */
    public void renderContent(String location, String content_type, String viewport_name) {
        final Viewport viewport = findOrCreateViewport(viewport_name);
        if (viewport == null) {
            if (Debug.trace) Debug.trace("Failed: no view for "+viewport_name);
            return;
        }
        renderContent(location, content_type, viewport);
    }
    
    /**
     * The same as above but given a viewport rather than its name.
     * @param location new URL or other name
     * @param contentType IANA MIME type name.
     * @param viewport existing viewport to display new content
     * @see #renderViewportContent
     */
    public void renderContent(String location, String contentType, Viewport viewport) {
        if (viewport == null) Debug.bug();
        // Relative locations are resolved against the viewport's base URL before the scripter and
        // fragment checks.
        String resolved = getUrlMaster().resolve(viewport.getBaseUrl(), location);
        if (Debug.trace) Debug.trace(resolved+" in "+viewport);

        Scripter scripter = getScripterForCodeLocation(resolved);
        // A location whose protocol names a scripter is evaluated there. No loader is queued and
        // no "ready" message is sent.
        if (scripter != null) {
            scripter.evalCodeLocation(viewport, resolved);
            return;
        }

        synchronized (lock) {
            ContentLoader loader = new ContentLoader(resolved,contentType);
            loader.setReferer(viewport.getBaseUrl());
            // Even after a successful fragment jump, a loader carrying post data still goes
            // through a full load.
            if (tryFragmentNavigation(loader,viewport)) {
                if (loader.getPostData() == null)
                    return;
            }

            // A failure while stopping the old load is logged, and the new loader is still queued.
            try {
                stopViewportLoading(viewport);
            }
            catch (RuntimeException eek) {
                if (Debug.ex) Debug.ex(eek);
            }
            viewport.queueRenderContent(loader);
        }
        sendViewportMessage(viewport,"viewport",null,"ready");
    }

    // jumps to a fragment of the already displayed document, returns true on success
    private boolean tryFragmentNavigation(final ContentLoader loader, final Viewport viewport) {
        // A fragment jump needs the loader URL to have a ref, the viewport to have a location, and
        // both to be equal once everything from the last '#' is dropped. For example, "a.html#x"
        // shown and "a.html#y" requested both compare as "a.html". The pilot must also report that
        // the ref exists.
        final URL url = loader.getURL();
        if (url == null) return false;
        final String ref = url.getRef();
        if (ref == null) return false;
        String viewLoc = viewport.getLocation();
        if (viewLoc == null) return false;
        int ix=viewLoc.lastIndexOf('#');
        if (0 <= ix) viewLoc = viewLoc.substring(0, ix);
        String urlLoc = url.toExternalForm();
        ix = urlLoc.lastIndexOf('#');
        if (0 <= ix) urlLoc = urlLoc.substring(0, ix);
        if (!viewLoc.equals(urlLoc)) return false;
        final Pilot pilot = viewport.getPilot();
        if (pilot == null) return false;
        if (!pilot.refExists(ref)) return false;
        boolean done=false;
        // History is told first, so the jump becomes a history entry. If either call throws, false
        // is returned and the caller falls back to a full load.
        try {
            getHistoryManager().goingSomewhere(loader, viewport.getId());
            pilot.gotoRef(ref);
            done=true;
        }
        catch (RuntimeException eek) {
            if (Debug.ex) Debug.ex(eek);            
        }
        return done;
    }
        
    /**
     * Render a ContentLoader in the named viewport.
     * @param loader
     * @param viewport_name
     */
    public void renderContent(ContentLoader loader, String viewport_name) {
        final Viewport viewport = findOrCreateViewport(viewport_name);
        if (viewport == null) {
            if (Debug.trace) Debug.trace("Failed: no view for "+viewport_name);
            return;
        }
        renderViewportContent(loader, viewport);
    }

    /**
     * Render new contents over a viewport. The previous contents in the
     * specified viewport are destroyed.
     * @param content ready to render ContentLoader
     * @param viewport The viewport for the content
     * @see #renderContent(String,String,Viewport)
     * @see #newTopLevelViewport
     */
    public void renderViewportContent(ContentLoader content, Viewport viewport) {
        if (Debug.trace) Debug.trace("loader="+content+" view="+viewport);
        synchronized (lock) {
            if (tryFragmentNavigation(content, viewport)) {
                if (content.getPostData() == null)
                    return;
            }
            stopViewportLoading(viewport);
            viewport.queueRenderContent(content);
        }
        sendViewportMessage(viewport,"viewport",null,"ready");
    }


    /**
     * Same with give viewportName instead of a viewport object.
     * @param content Http post capable ContentLoader
     */
    public void renderContentFully(ContentLoader content, String viewportName) {
        final Viewport viewport = findOrCreateViewport(viewportName);
        if (viewport == null) {
            if (Debug.trace) {
                Debug.trace("Failed: no view for "+viewportName+" to render "+content);
            }
            return;
        }
        renderVieportContentFully(content, viewport);
    }

    /**
     * Same but with viewport instead of view name.
     * @param content Http post capable ContentLoader
     */
    public void renderVieportContentFully(ContentLoader content, Viewport viewport) {
        if (Debug.trace) Debug.trace("loader="+content+" view="+viewport);
        synchronized (lock) {
            if (tryFragmentNavigation(content, viewport)) {
                if (content.getPostData() == null)
                    return;
            }
            stopViewportLoading(viewport);
            do_render_content(content,viewport);
        }
        sendViewportMessage(viewport,"viewport",null,"ready");
    }

    /**
     * Use it to initialize or restart your own plugs (viewport bound components) in 
     * an already loaded viewport. This method calls clear* pilot's methods if it has 
     * the same content type, or destroys the pilot and calls create* Pilot.
     * @param contentType New mimeType
     * @param viewport The viewport to be cleared
     */
    public void clearContent(String contentType, String viewport) {
        final Viewport view = findOrCreateViewport(viewport);
        if (view == null) return;
        if (Debug.trace) Debug.trace("contentType="+contentType+" viewport="+view);
        stopViewportLoading(view);
        do_clear_content(null,contentType,view);
        sendViewportMessage(view,"viewport",null,"ready");
    }

    /**
     * Same with specified viewport instead of viewport name
     * @param contentType desired mimetype
     * @param viewport viewport to be cleared
     */
    public void clearVieportContent(String contentType, Viewport viewport) {
        if (Debug.trace) Debug.trace("contentType="+contentType+" viewport="+viewport);
        stopViewportLoading(viewport);
        do_clear_content(null,contentType,viewport);
        sendViewportMessage(viewport,"viewport",null,"ready");
    }

    /**
     * Creates and configures a new top level viewport.
     * @param name The name given for the new viewport.
     * @return a newly created viewport object, or null if it could not be configured
     */
    public Viewport newTopLevelViewport(String name) {
        Viewport view = new Viewport(this,name);
        if (!configureViewport(view)) {
            view = null;
        }
        return view;
    }

    private Viewport findOrCreateViewport(String name) {
        // "_blank" becomes null, so it always gets a new top level viewport unless the single
        // root-container viewport is reused below.
        if("_blank".equals(name)) {
            name = null;
        }
        Viewport viewport = null;
        synchronized (lock) {
            if (name != null) {
                // While no viewport exists, the name is only remembered as the initial name and a
                // new viewport is created below. Lookup by name starts once the list is non-empty.
                if (viewports.size() == 0) {
                    name = new String(name); // save caller from sharing
                    initialViewportName = name;
                }
                else {
                    viewport = findViewportByName(name);
                }
            }
            else if (rootContainer != null && viewports.size() == 1) {
                viewport = (Viewport)viewports.elementAt(0);
            }
        }
        if (viewport == null) {
            // This can still be null when configureViewport fails, and callers must check for
            // that.
            viewport = newTopLevelViewport(name);
        }
        return viewport;
    }

    /**
     * Clears the contents of a viewport. The current pilot is reused if it
     * supports the new content type, otherwise a new pilot is created.
     * @param content loader of the new content or null
     * @param contentType New mimeType for the viewport
     * @param viewport The viewport to be cleared
     */
    void do_clear_content(ContentLoader content, String contentType, Viewport viewport) {
        // Nothing is cleared once a stop has been requested for this viewport.
        if (viewport.isStopRequested()) return;
        // With the ice.storm.disable_pilot_reuse property set, the old pilot is always removed and
        // a new one created, whatever the content type.
        if(disablePilotReuse) {
            synchronized (lock) {
                viewport.clearContent();
            }
            if (viewport.getPilot() != null) {
                viewport.removePilot();
            }
            synchronized (lock) {
                viewport.removeWindowVariables();
            }
            createPilotFor(content,contentType,viewport);
        }
        else {
            synchronized (lock) {
                viewport.clearContent();
            }
            // try to clear the old pilot
            Pilot pilot = viewport.getPilot();
            if (pilot != null) {
                // The factory decides whether the current pilot can show the new content. If it
                // can, the pilot is cleared and kept instead of being replaced.
                if (!getPilotFactory().isContentTypeSupported(pilot,content,contentType)) {
                    // have to creat new pilot of different class
                    if (viewport.isStopRequested()) return;
                    viewport.removePilot();
                    pilot = null;
                }
                else {
                    if (content != null) {
                        // The loader's own content type overrides the one passed in when the pilot
                        // is reused.
                        contentType = content.getContentType();
                    }
                    viewport.setLocationUrl(null);
                    pilot.clear(contentType);
                }
            }
            // Window variables are removed on both paths, before any new pilot is created.
            synchronized (lock) {
                viewport.removeWindowVariables();
            }
            if (pilot == null)
                createPilotFor(content,contentType,viewport);
        }
    }

    private void createPilotFor(ContentLoader content, String contentType, Viewport viewport) {
        // "begin" is always sent. It is followed by "error" when no pilot is created, by "end" on
        // success, and by nothing if a stop was requested after creation.
        sendViewportMessage(viewport,"pilotLoading",null,"begin");
        Pilot pilot = null;
        // mime type disabled
        if (contentType != null && disabledMimeTypes.containsKey(contentType)) {
            pilot = getPilotFactory().createPilot("application/disabled");
        }
        // creator may have changed the original content type
        else if (content != null) {
            pilot = getPilotFactory().createPilot(content);
            contentType = content.getContentType();
        }
        else {
            pilot = getPilotFactory().createPilot(contentType);
        }
        if (pilot == null) {
            sendViewportMessage(viewport,"pilotLoading",null,"error");
            return;
        }
        // A pilot created after a stop request is dropped and never attached to the viewport.
        if (viewport.isStopRequested()) return;
        // The back references are assigned before init, and the pilot is attached before clear is
        // called.
        pilot.base = this;
        pilot.viewport = viewport;
        pilot.init(componentToolkitName);
        viewport.setPilot(pilot);
        viewport.setLocationUrl(null);
        pilot.clear(contentType);
        sendViewportMessage(viewport,"pilotLoading",null,"end");
    }

    /**
     * Loads a ContentLoader and renders it in the viewport. The loader
     * location becomes the viewport location.
     * @param content
     * @param viewport
     */
    void do_render_content(ContentLoader content, Viewport viewport) {
        // A false result comes from the callback or a listener failing on "request". The load is
        // then abandoned before any connection is made.
        if (!sendViewportMessage(viewport,"contentLoading",content,"request")) {
            // the message has been blocked
            return;
        }
        sendViewportMessage(viewport,"contentLoading",content,"connect");

        // The loader is only made when it has neither a reply nor a content type yet, so an
        // already fetched loader is not fetched again.
        if (!content.hasReply() && content.getContentType() == null) {
            content.make();
        }
        IOException exception = content.getException();
        if (exception == null) {
            // already loaded external content component
            if (content.getContentType().equals("application/external")) return;
            // A stop request is checked after each step. A stopped load returns without sending
            // "end" or "error".
            if (viewport.isStopRequested()) return;
            do_clear_content(content, content.getContentType(), viewport);
            //locationUrl can be now redefined
            viewport.setLocationUrl(content.getLocation());
            if (viewport.isStopRequested()) return;
            Pilot pilot = viewport.getPilot();
            // History records the loader before parsing starts, so a failed parse still leaves a
            // history entry.
            getHistoryManager().goingSomewhere(content, viewport.getId());
            if (viewport.isStopRequested()) return;

            sendViewportMessage(viewport,"contentLoading",content,"begin");
            // When a loop is detected, parsing is skipped but the exception stays null. So "end"
            // is still sent and parsingDone() is still called on the pilot.
            if (!checkRedirectLoop(viewport, content)) try {
                pilot.parse(content);
            }
            catch (IOException ioe) {
                if (Debug.ex) Debug.ex(ioe);
                exception = ioe;
                content.setException(exception);
            }
            if (viewport.isStopRequested()) return;
            if (exception == null) {
                sendViewportMessage(viewport,"contentLoading",content,"end");
                pilot.parsingDone();
            }
        }
        if (exception != null) {
            if (Debug.trace) Debug.trace("Failed to load: "+content);
            sendViewportMessage(viewport,"contentLoading",content,"error");
        }
    }

    // returns true if the location repeats among the ancestors and a loop was detected recently
    private final boolean checkRedirectLoop(Viewport vp, ContentLoader content) {
        // Returns true only when the location equals the locations of at least two ancestors and
        // another such match happened within the last 2000 ms. For example, with matches at t=0,
        // t=1500 and t=4000, the first passes and records 0. The second is blocked because only
        // 1500 ms have passed. The third passes because 2500 ms exceed the window. Every match
        // refreshes the stored time.
        int matches = 0;
        final String url = content.getLocation();
        if (url == null) return false;
        for (vp = vp.getParent(); vp != null; vp = vp.getParent()) {
            final String ancUrl = vp.getLocation();
            if (ancUrl == null || !url.equals(ancUrl)) continue;
            // only the second matching ancestor counts
            if (++matches <= 1) continue;
            // The one-element array is both the shared timestamp and its lock. It is per instance,
            // so matches in any viewport of this StormBase share one window. A stored 0 means no
            // match has been seen yet.
            synchronized(redirectLoopTime) {
                if (redirectLoopTime[0] == 0) {
                    // first detection is let through
                    redirectLoopTime[0] = System.currentTimeMillis();
                    return false;
                }
                final long t = System.currentTimeMillis();
                if (t-redirectLoopTime[0] > 2000) {
                    // been a long time since the last detection
                    redirectLoopTime[0] = t;
                    return false;
                }
                // No good.
                redirectLoopTime[0] = t;
            }
            return true;
        }
        return false;
    }

    public void reload(String target) {
        getHistoryManager().reload(target);
    }

    public void goBack(String target) {
        getHistoryManager().goBack(target);
    }

    public boolean canGoBack(String target) {
        return getHistoryManager().canGoBack(target);
    }
    
    public void goForward(String target) {
        getHistoryManager().goForward(target);
    }

    public boolean canGoForward(String target) {
        return getHistoryManager().canGoForward(target);
    }

    // CALLBACK

    /**
     * The name is ignored.
     * @param view
     * @param name
     * @return true if success
     * @see #configureViewport(Viewport)
     */
    public boolean configureViewport(Viewport view, String name) {
        return configureViewport(view);
    }

    /**
     * Configure a top level viewport as visible. With Debug.trace the
     * viewports are checked for being unique to Container's.
     * @param viewport viewport
     * @return true if success
     */
    public boolean configureViewport(Viewport viewport) {
        // Configuring any top level viewport clears the active viewport.
        synchronized (lock) {
            activeViewport = null;
        }
        if (viewportCallback != null) {
            synchronized (lock) {
                // viewport is needed by add pilot, so we have to add it!
                viewports.addElement(viewport);
            }
            Container container = (Container)SecurityKit.doPrivileged(CallbackAdapter.box_createTopLevelContainer(viewportCallback,viewport));
            if (container == null) {
                // With the "none" toolkit, a null container is accepted and the viewport stays
                // listed without one.
                if (!"none".equalsIgnoreCase(componentToolkitName)) {
                    if (Debug.trace) Debug.trace("Failed to create AWT container for "+viewport);
                    synchronized (lock) {
                        viewports.removeElement(viewport);
                    }
                    return false;
                }
            }
            // this checks for AWT objects
            if (Debug.trace) {
                Viewport snd = null;
                synchronized (lock) {
                    for (int i = viewports.size(); i--!=0; ) {
                        final Viewport v = (Viewport)viewports.elementAt(i);
                        if (viewport!=v && v.getContainer()==container) {
                            snd = v;
                            break;
                        }
                    }
                }
                if (snd != null) {
                    Debug.trace("ERROR: got same AWT container for "+snd+" and "+viewport);
                }
            }
            // after this stage it's successful
            viewport.setContainer(container);
            if (container != null) {
                container.setLayout(new ViewportLayoutManager(viewport));
            }
        }
        else if (rootContainer != null) {
            // only one top viewport is allowed in the root container
            if (viewports.size() > 0) {
                return false;
            }
            viewport.setContainer(rootContainer);
            if (rootContainer != null) {
                rootContainer.setLayout(new ViewportLayoutManager(viewport));
            }
            synchronized (lock) {
                viewports.addElement(viewport); // the caller needs it
            }
        }
        // With neither a callback nor a root container, this returns true without adding the
        // viewport to the list. Name lookups will then not find it.
        return true;
    }

    // internal searches

    /**
     * Find a viewport by name in all top level viewport trees.
     */
    public Viewport findViewportByName(final String name) {
        synchronized(lock) {
            Viewport t = null;
            // Trees are searched in list order, and the first match wins.
            for (int i = 0; i < viewports.size() && t == null; i++) {
                t = ((Viewport)viewports.elementAt(i)).findViewportByName(name);
            }
            return t;
        }
    }
    void getAllPilotInstances(Class class_of_pilot, Vector v) {
        synchronized (lock) {
            // Adds the matching pilots of every tree into the caller's vector without clearing it
            // first.
            for (int i = 0; i != viewports.size(); i++) {
                final Viewport t = (Viewport)viewports.elementAt(i);
                collectPilots(t, class_of_pilot, v);
            }
        }
   }

    private void collectPilots(Viewport viewport, Class class_of_pilot, Vector v) { 
        final Pilot pilot = viewport.getPilot();
        // isInstance is false for a viewport without a pilot, so such viewports add nothing.
        if (class_of_pilot.isInstance(pilot)) {
            v.addElement(pilot);
        }
        for (Viewport child = viewport.getFirstChild(); child != null; child = child.getNextSibling()) {
           collectPilots(child,class_of_pilot, v);
        }
    }


    private boolean isTopLevelViewport(Viewport viewport) {
        synchronized (lock) {
            // looks at top level viewports
            for (int i = 0, c = viewports.size(); i != c; i++) {
                if (viewport == viewports.elementAt(i)) {
                    return true;
                }
            }
            return false;
        }
    }

    boolean isKnownViewport(Viewport viewport) {
        // A viewport counts as known only while the top of its tree is still listed, so viewports
        // under a closed top level viewport are unknown.
        return isTopLevelViewport(viewport.getTopParent());
    }

    /**
     * Find a viewport given its historyId.
     */
    Viewport findViewportByHistoryId(String id) {
        synchronized (lock) {
            Viewport t = null;
            for (int i = 0; i < viewports.size() && t == null; i++) {
                t = ((Viewport)viewports.elementAt(i)).findViewportByHistoryId(id);
            }
            return t;
        }
    }
    /**
     * Obtain a list of all viewports that this Storm currently has.
     * This may include dead viewports.
     * @param v vector to be filled with viewports
     */
    public void getAllViewports(Vector v) {
        synchronized (lock) {
            final int c = viewports.size();
            for (int i = 0; i != c; i++) {
                ((Viewport)viewports.elementAt(i)).getViewAndAllChildren(v);
            }
        }
    }

    /**
     * Call this to close one of the viewports returned by newTopLevelViewport.
     * @param name viewport id or name
     */
    public void closeViewport(String name) {
        Viewport viewport = null;
        synchronized (lock) {
            activeViewport = null;
            int i = 0;
            for (; i < viewports.size(); i++) {
                Viewport t = (Viewport)viewports.elementAt(i);
                // Only top level viewports are searched, matching either their id or their name.
                if (t.getId().equals(name) || name.equals(t.getName())) {
                    viewport = t;
                    break;
                }
            }
            if (viewport == null) {
                if (Debug.trace) Debug.trace("No top view: "+name);
                return;
            }
            // The viewport leaves the list under the lock. dispose and the callback's container
            // disposal run after the lock is released.
            viewports.removeElementAt(i);
        }
        if (Debug.trace) Debug.trace("view="+viewport);

        viewport.dispose();

        if(viewportCallback != null) {
            viewportCallback.disposeTopLevelContainer(viewport);
        }   
    }

    /**
     * Get the state of a viewport specified by its name.
     * @param name viewport name
     * @return viewport's state string, or null if there is no such viewport
     */
    public String getViewportState(String name) {
        Viewport t = findViewportByName(name);
        if(t == null) {
            return null;
        }
        // unsafe! Should be copied while locked
        return t.stateString;
    }

    /**
     * Stop loading the specified viewport.
     * @param name name of viewport to stop loading
     */
    public void stopLoading(String name) {
        Viewport viewport = findViewportByName(name);
        if (viewport != null) {
            stopViewportLoading(viewport);
        }
    }

    /**
     * Stop loading the specified viewport and all of its children.
     * @param viewport viewport that is to be stopped
     */
    public void stopViewportLoading(Viewport viewport) {
        // Listeners see "stop" before any viewport is actually stopped.
        sendViewportMessage(viewport,"contentLoading",null,"stop");
        
        synchronized (lock) {
            process_stop_loading(viewport);
        }
        // clearAllMethod is looked up once in the constructor. When that lookup yields null, this
        // step is skipped. It is invoked as a static method with no arguments, and any Throwable
        // it raises is only logged.
        if (clearAllMethod != null) {
        	try { clearAllMethod.invoke(null, null); } 
        	catch (Throwable eek) {
        	    if (Debug.ex) Debug.ex(eek);
        	}
        }
    }

    // traverse all the view tree and stop loading in each viewport
    void process_stop_loading(Viewport v) {
        // Each viewport is stopped before its children, down the whole subtree.
        v.stopLoading();
        for (v = v.getFirstChild(); v != null; v = v.getNextSibling()) {
            process_stop_loading(v);
        }
    }

    /**
     * Shuts down all scripters and viewports associated with this StormBase. 
     */
    public void dispose() {
        // Scripters are disposed first, then the viewports, then the executor if one was created,
        // and finally the session resources.
        for (Enumeration e = scripterCache.elements(); e.hasMoreElements(); )
            ((Scripter)e.nextElement()).dispose();
        scripterCache.clear();

        synchronized (lock) {
            activeViewport = null;
            for (Enumeration e = viewports.elements(); e.hasMoreElements(); ) {
                ((Viewport)e.nextElement()).dispose();
            }
            viewports.removeAllElements();
            initialViewportName = null; // now default loader can be created again
        }

        if(awtExecutor != null) {
            awtExecutor.shutdown();
        }
        session.disposeResources();
    }

    /**
     * Does nothing.
     */
    public static void unload() {
    }

    /**
     * Suspends all scripters and top level pilots associated with this Storm.
     */
    public void suspend() {
        for (Enumeration e = scripterCache.elements(); e.hasMoreElements(); )
            ((Scripter)e.nextElement()).suspend();
        for (Enumeration e = viewports.elements(); e.hasMoreElements(); ) {
            Pilot p = ((Viewport)e.nextElement()).getPilot();
            if (null != p)
                p.suspend();
        }
    }
    
    /**
     * Resumes all scripters and top level pilots associated with this StormBase.
     */
    public void resume() {
        for (Enumeration e = scripterCache.elements(); e.hasMoreElements(); )
            ((Scripter)e.nextElement()).resume();
        for (Enumeration e = viewports.elements(); e.hasMoreElements(); ) {
            Pilot p = ((Viewport)e.nextElement()).getPilot();
            if (null != p)
                p.resume();
        }
    }

    /**
     * Finds the appropriate scripter for the given url or code string of the
     * form <code>&lt;protocol&gt;:&lt;expr&gt;</code> using the
     * protocol to locate the named scripter.
     * @param  urlOrCode  URL or code statement to find Scripter for
     * @return  scripter
     */
    public Scripter getScripterForCodeLocation(String urlOrCode) {
        // The text before the first ':' names the scripter. For example, "javascript:x" looks up
        // "javascript". With no colon, or a colon at position 0, the result is null.
        int idx = urlOrCode.indexOf(':');
        return idx > 0? getScripter(urlOrCode.substring(0, idx)) :null;
    }

    // this is the lowest level of the scripter creator functionality

    /**
     * Finds the appropriate scripter for the given name or code.
     * @param  codeOrName  name or code statement to find Scripter for
     * @return  scripter
     * @see ice.storm.scripter.Scripter
     */
    public Scripter getScripter(String codeOrName) {
        synchronized (lock) {
            ScripterInfo info = getPilotFactory().getScripterInfo(codeOrName);
            if (info == null) {
                return null;
            }
            // The cache is keyed by ScripterInfo, so different names that resolve to the same info
            // share one scripter.
            Scripter scripter = (Scripter)scripterCache.get(info);
            if (scripter!= null) {
                return scripter;
            }
            scripter = getPilotFactory().createScripter(codeOrName);

            // Nothing is cached on a null result, so the next call tries to create the scripter
            // again.
            if (scripter == null) {
                return null;
            }
            // The scripter is cached before init, and both happen under the lock.
            scripterCache.put(info, scripter);
            scripter.init(this);
            return scripter;
        }
    }

    /**
     * Disables and disposes all scripters and clears the window objects of
     * all viewports associated with this StormBase.
     */
    public void unloadAllScripters() {
        synchronized (lock) {
            // Every scripter info is disabled before the cached scripters are disposed.
            for (Enumeration e=getPilotFactory().getAllScripterInfos(); 
                   e.hasMoreElements(); ) {
                ((ScripterInfo)e.nextElement()).setEnabled(false);
            }
            for (Enumeration e = scripterCache.elements(); e.hasMoreElements(); )
                ((Scripter)e.nextElement()).dispose();
            scripterCache.clear();

            // we have to clear these if scripter dies
            for (int i = viewports.size(); i != 0; i--) {
                clearViewportWindowObjects(((Viewport)viewports.elementAt(i-1)));
            }
        }
    }

    private void clearViewportWindowObjects(Viewport viewport) { 
        viewport.clearWindowObj();
        for (Viewport child = viewport.getFirstChild(); child != null; child = child.getNextSibling()) {
            clearViewportWindowObjects(child);
        }
    }

    // the executor is created lazily
    private TimedAWTExecutor awtExecutor() {
        // The executor is created on first use. The second read inside the block keeps two racing
        // threads from creating two executors.
        TimedAWTExecutor aex = awtExecutor;
        if (aex == null) {
            synchronized (this) {
                aex = awtExecutor;
                if (aex == null) {
                    aex = new TimedAWTExecutor();
                    awtExecutor = aex;
                }
            }
        }
        return aex;
    }

    /**
     * This is a convenience method which runs a Runnable on the AWT event
     * thread after a specified delay.
     * @param run Runnable to be executed
     * @param delay millisecs to delay
     */
    public void runOnEventThreadLater(Runnable run, long delay) {
        awtExecutor().invokeLater(run,delay);
    }

    /**
     * A convenience method to check whether the current thread is the event thread.
     */
    public boolean isEventThread() {
        // Asking this also creates the executor if it does not exist yet.
        return awtExecutor().isEventThread();
    }    
}
