/*
 * Hosts one applet inside a pilot's container and acts as its stub, its applet context and a
 * silent audio clip. loadApplet works out the document base and code base from the tag parameters,
 * then builds a class loader or borrows one from another viewer with the same URL list, creates
 * the applet and starts a handler thread. Lifecycle requests (init and start, stop, destroy,
 * dispose, show document) go into a FIFO queue guarded by queueLock, and that thread runs them in
 * order, so applet callbacks never run on the caller's thread. Unless loading already failed, the
 * handler holds an onload blocker on the viewport and removes it after init, after a failed init
 * or on dispose.
 */
package ice.pilots.applet;

import ice.debug.Debug;
import ice.pilots.html4.DAppletElement;
import ice.pilots.html4.DElement;
import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.alg.IThread;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Instances come from create, which builds one of two named subclasses by reflection. The
 * lifecycle flags below are written by the loading thread and by the handler thread.
 */
abstract public class AppletViewer implements  AppletStub, AppletContext, AudioClip {
  private Thread handler;
  private final Object queueLock = new Object();
  /**
   * Singly linked FIFO of pending events, both ends null when empty; only touched while holding
   * queueLock.
   */
  private AppletEvent head;
  private AppletEvent tail;
  /**
   * loaded is set once the applet exists and has its stub; inited after init, running from start
   * until stop or destroy, destroyed after destroy; disposed stops the handler and is also set
   * when loading fails.
   */
  private boolean loaded;
  private boolean inited;
  private boolean running;
  private boolean destroyed;
  private boolean disposed;

  /**
   * Keys are lowercase when added through addParam, matching the lowercased lookup in
   * getParameter; loadApplet may replace the whole table with the loader's.
   */
  private Hashtable params = new Hashtable();

  ThePilot pilot;

  private Container container; // holds the applet
  private Applet applet;
  private String appletName;
  private String targetFrame = "_self";

  private ClassLoader loader = null;
  private URL[]         loaderUrls;
  /**
   * Static, so one viewer can read another viewer's loader and loaderUrls consistently while
   * choosing whether to share them.
   */
  private static final Object loaderLock = new Object();

  private URL documentBase;
  private URL codeBase;
  /**
   * When a class loader is reused this becomes the other viewer's table, so streams set by one
   * applet are seen by every applet sharing that loader.
   */
  private Hashtable streams = new Hashtable();

  private boolean new_model = true;
  private boolean ignoreResize = false;

  /**
   * java.util.Iterator exists only from Java 1.2 on; if it is present the jdk12 subclass is tried,
   * and the jdk11 subclass is used whenever the first attempt yields null.
   */
  static AppletViewer create(){
    AppletViewer viewer = null;
    if (Defs.getClass("java.util.Iterator") != null) {
      viewer = (AppletViewer) Defs.newClassInstance("ice.pilots.applet.jdk12.AppletViewer_jdk12");
    }
    if (viewer == null) {
      viewer = (AppletViewer) Defs.newClassInstance("ice.pilots.applet.jdk11.AppletViewer_jdk11");
    }

    return viewer;
  }

  /**
   * Must be called before loadApplet, which reads pilot and container.
   */
  void init(ThePilot pilot, Container container) {
    this.pilot = pilot;
    this.container = container;
  }

  Applet getAppletComponent(){
    return applet;
  }

  void loadApplet(ContentLoader loader) {
    // The docbase and codebase params are only known here, so the applet
    // class is loaded now.
    Hashtable params = loader.getParams();
    if (params != null)
      this.params = params;

    appletName = loader.getLocation();
    {// strip a leading directory from the applet name
     // pos > 0 leaves a name whose only slash is at index 0 unchanged.
     int pos = appletName.lastIndexOf('/');
     if (pos > 0) {
       appletName = appletName.substring(pos + 1);
     }
    }

    // Uses the loader's table, not this.params, so a null table skips the parameter lookups. A
    // malformed docbase is ignored and the loader URL is used.
    if (params != null){ //extract the docbase from the applet tag
      String ptxt = (String)params.get("docbase");
      if (ptxt!=null) try{ documentBase = new URL(ptxt); } catch(Exception x){}
    }
    if (documentBase == null){ //if the docbase is not set yet: take the loader's URL
      documentBase = loader.getURL();
    }

    // Initialize appletName
    if (appletName.endsWith(".class") || appletName.endsWith(".CLASS")) {
      appletName = appletName.substring(0, appletName.lastIndexOf('.'));
    }

    // Codebase given ?
    if (params != null){
      String ptxt = (String)params.get("codebase");
      if (ptxt!=null){
        // The trailing slash makes the code base resolve as a directory; without it the last path
        // segment would be replaced when class and archive names are resolved against it.
        if (!ptxt.endsWith("/"))
          ptxt = ptxt+"/";
        try{
           codeBase = new URL(this.documentBase,ptxt);
        }catch(MalformedURLException ex){
           codeBase = null;
        }
      }
    }
    if (codeBase == null){
      // if the codebase is not set yet derive it from the docbase
      codeBase = this.documentBase;
      // Cuts the document file back to its last '/', so the code base is the document's directory.
      String file = codeBase.getFile();
      if (!file.endsWith("/")){
        int pos = file.lastIndexOf('/');
        if (pos >= 0){
          file = file.substring(0,pos+1);
          try{
            codeBase = new URL(codeBase,file);
          }catch(MalformedURLException ex){
            if (Debug.ex) Debug.ex(ex);
          }
        }
      }
    }

    // startHandler does nothing if the applet is already initialised.
    loadAppletClass();
    startHandler();
  }

  void doStart() {
    // Event 2 falls through into start once init has run.
    postEvent(2); // init, then start
  }

  void doStop() {
    // Queued in this order because dispose only takes effect after destroy has run.
    postEvent(4); // stop
    postEvent(5); // destroy
    postEvent(0); // dispose
  }

  private void startHandler() {
    if (inited)
      return;

    // When loading failed no blocker is added and the tag is null; the thread keeps the same tag
    // for every later removal.
    final Object loadSessionTag = (disposed)
                                  ? null
                                  : pilot.getPilotViewport().addOnloadBlocker(this);

    handler = new IThread(new Runnable(){ public void run() { run_handler(loadSessionTag); }}, appletName+"-handler");
    handler.start();
  }

  private void postEvent(int id) {
    enqueue(new AppletEvent(id));
  }

  private void enqueue(AppletEvent evt) {
    synchronized (queueLock) {
      if (tail == null) {
        head = evt;
      } else {
        tail.next = evt;
      }
      tail = evt;
      // Wakes a handler waiting in dequeue.
      queueLock.notify();
    }
  }

  private AppletEvent dequeue() throws InterruptedException {
    synchronized (queueLock) {
      while ((tail == null) && !disposed) {
        // Waiting in 100 ms slices lets the loop notice disposed even though setting it sends no
        // notify.
        queueLock.wait(100);
      }
      // Is the viewer disposed ?
      if (disposed) {
        // Once disposed, pending events are dropped.
        return null;
      }
      AppletEvent evt = head;
      head = evt.next;
      if (head == null) {
        tail = null;
      }
      return evt;
    }
  }

  void run_handler(Object loadSessionTag) {

    while (true) {
      AppletEvent evt;
      try {
        evt = dequeue();
        if (evt == null || disposed) {
          break;
        }
      } catch (InterruptedException x) {
        break;
      }

      try {
        switch (evt.id) {
          // Ends the thread at once, without any status message.
          case 6: // quit
            return;

          // Dispose takes effect only after destroy has run, or for an applet never inited (its
          // init threw). Otherwise the event is ignored and the handler keeps running.
          case 0: // dispose
            if (inited && !destroyed) {
              showStatus("Dispose: applet not destroyed.");
            } else {
              loaded = running = false;
              disposed = true;
              pilot.getPilotViewport().removeOnloadBlocker(loadSessionTag, this);
              showStatus("Applet disposed.");
              return;
            }
            continue;

          case 10: // show document
            {
              // The target is resolved at run time against the current viewport tree.
              String tf= resolveTarget(evt.targetFrame);
              pilot.renderContent(evt.url.toString(),null,tf);
            }
            continue;

          case 2: // init
            if (inited) continue;

            // Reached when loadAppletClass failed, so there is no applet to initialise.
            if (!loaded) {
              showStatus("init: applet not loaded.");
              continue;
            }

            // Initializing the applet panel
            container.setVisible(false);
            container.add(applet,BorderLayout.CENTER);
            container.validate();
            applet.init();
            // Once init has returned, the document's onload may proceed.
            pilot.getPilotViewport().removeOnloadBlocker(loadSessionTag, this);

            inited = true;
            // intentional fall into start
          case 3: // start
            // Fall-through from init always has inited set; this message only appears for a start
            // that arrives before init.
            if (!inited) {
              showStatus("Start: applet <" + appletName + "> not initialized.");
              break;
            }
            if (running) continue;

            applet.start();
            container.validate();
            container.setVisible(true);

            running = true;
            showStatus("Applet <" + appletName + "> started.");
            break;

          case 4: // stop
            stopApplet();
            break;

          case 5: // destroy
            if (!inited) {
              showStatus("Destroy: applet not stopped.");
            } else {
              applet.setVisible(false);
              applet.destroy();
              running = false;
              destroyed = true;
              showStatus("Applet destroyed.");
            }

            break;

          case 9: // loading done
            showStatus("Applet Loading Completed");
            break;


        }
      } catch (Exception x) {
        if (Debug.ex) Debug.ex(x);
        failed(evt, x, loadSessionTag);
      } catch (Throwable x) {
        if (Debug.ex) Debug.ex(x);
        failed(evt, x, loadSessionTag);
      }
    }

  }

  /**
   * The applet threw: the status line says so, and an init that failed holds back no onload.
   */
  private void failed(AppletEvent evt, Throwable x, Object loadSessionTag) {
    showStatus("Applet <" + appletName + ">: " + x);
    if (evt.id == 2)
      pilot.getPilotViewport().removeOnloadBlocker(loadSessionTag, this);
  }

  /**
   * A null target means "_self". "_self" names the viewport that holds this pilot's viewport, and
   * "_parent" names the one above that if there is one; other names pass through unchanged.
   */
  private final String resolveTarget(String target){
    if (target == null)
      target = "_self";

    Viewport vp = pilot.getPilotViewport();
    if (vp == null)
       return target;

    Viewport vpp = vp.getParent();
    if (vpp==null){
      return target;
    }

    if (target.equals("_self")){
      return vpp.getId();
    }else if (target.equals("_parent")){
      if (vpp.getParent() != null)
        vpp = vpp.getParent();
      return vpp.getId();
    }
    return target;
  }

  private void stopApplet(){
    if (!running) {
      showStatus("Stop: applet not running.");
    } else {
      // Hidden before stop is called, matching the order used by destroy.
      applet.setVisible(false);
      applet.stop();
      running = false;
      showStatus("Applet stopped.");
    }
  }

  /**
   * On the first ClassNotFoundException the code base is reset to the document's directory, the
   * loader is cleared and loading is tried once more. The finally block posts event 9 on each
   * pass, so a retry queues two of them.
   */
  private void loadAppletClass() {
    if (loaded) return;

    disposed = destroyed = false;
    int count = 0;
    boolean done = false;
    while (!done) {
      done = true;
      try {
        String archive = (params != null) ? (String)params.get("archive") : null;
        // Throws IOException before any try with a finally, so event 9 is posted by hand below.
        createClassLoader(getCodeBase(), archive);
      } catch (IOException x) {
        disposed = true;
        showStatus("Error: IO Error creating ClassLoader");
        postEvent(9);
        return;
      }
      // Turn the applet name into a class name
      if (appletName == null) {
        disposed = true;
      } else if (appletName.endsWith(".class")) {
        appletName = appletName.substring(0, appletName.length()-6);
        appletName = appletName.replace('/', '.');
      } else if (appletName.endsWith(".java")) {
        appletName = appletName.substring(0, appletName.length()-5);
        appletName = appletName.replace('/', '.');
      } else {
        appletName = appletName.replace('/', '.');
      }

      try {
        // newInstance needs a public no-argument constructor; any other failure lands in the
        // generic catches.
        applet = (Applet) loader.loadClass(appletName).newInstance();

        attachToContainer();

        // check killed
        if (Thread.interrupted()) {
          disposed = true;
          applet = null;
          showStatus("killed");
          return;
        }
      } catch (ClassNotFoundException x) {

        switch (++count) {
          case 1:
            // Try again with the directory of the document base as code base
            codeBase = documentBase;
            String file = codeBase.getFile();
            if (!file.endsWith("/")) {
              int pos = file.lastIndexOf('/');
              if (pos >= 0) {
                file = file.substring(0, pos+1);
                try {
                  codeBase = new URL(codeBase, file);
                } catch (Exception ex) {
                  if (Debug.ex) Debug.ex(ex);
                }
              }
            }
            done = false;
            loader = null;
            continue;
          default:
            disposed = true;
            showStatus("load: class "+appletName+" not found");
            return;
        }
      } catch (Exception x) {
        if (Debug.ex) Debug.ex(x);
        disposed = true;
        showStatus("load: error loading "+appletName);
        return;
      } catch (ThreadDeath x) {
        if (Debug.ex) Debug.ex(x);
        disposed = true;
        showStatus("load: killed");
        return;
      } catch (Throwable x) {
        if (Debug.ex) Debug.ex(x);
        disposed = true;
        showStatus("load: error: "+x.getMessage());
        return;
      } finally {
        postEvent(9);
      }
    }
    // Only reached after a successful load, because every failure path returns.
    applet.setStub(this);// need the appletContext
    loaded = true;

  }

  private void attachToContainer(){
    // Lets the applet element in the document refer to this applet when the embedded view's holder
    // is one.
    DElement holder = DElement.getEmbeddedViewHolder(pilot.getPilotViewport());
    if (holder instanceof DAppletElement){
        DAppletElement ae = (DAppletElement)holder;
        if (ae != null)
          ae.setApplet(applet);
    }
  }

  /**
   * Example: archive "a.jar, b.jar" gives [codeBase+a.jar, codeBase+b.jar, codeBase]; entries for
   * which newURL returns null are skipped. The code base always takes the last slot.
   */
  private void createClassLoader(URL codeBase, String archive) throws IOException{
    URL[] urls = null;

    if (archive != null) {
      Vector v = new Vector();
      StringTokenizer st = new StringTokenizer(archive, " \t\n\r,");
      while (st.hasMoreTokens()) {
        String entry = st.nextToken();
        URL url = pilot.getUrlMaster().newURL(codeBase, entry);
        if (url != null) {
          v.addElement(url);
        }
      }
      urls = new URL[v.size()+1];
      v.copyInto(urls);
    }
    if (urls == null) {
      urls = new URL[1];
    }
    urls[urls.length-1] = codeBase;

    ClassLoader l  = null;
    URL[] urlsFound = null;
    Hashtable streams = null;
    Viewport pvp = null;

    Vector all = new Vector();
    pilot.getAllPilotInstances(all);
    // Scans other pilots from the end of the list; the first viewer with an identical URL list
    // lends its loader and streams.
    for (int i = all.size()-1; i >= 0; i--) {
      ThePilot pi = (ThePilot) all.elementAt(i);
      if (pi != pilot) {
        AppletViewer aviewer = pi.viewer;
        if (aviewer != null){
          synchronized (loaderLock) {
            URL[] aurls = aviewer.loaderUrls;
            if ((aurls != null) && sameUrls(urls, aurls)) {
              l  = aviewer.loader;
              urlsFound = aurls;
              streams = aviewer.streams;
              pvp = pi.getPilotViewport();
              break;
            }
          }
        }
      }
    }

    if (l != null) {
      // Reuse the classLoader
      synchronized (loaderLock) {
        this.loader = l;
        this.loaderUrls = urlsFound;
        this.streams = streams;
      }
      if (Debug.trace) Debug.trace("Reusing "+l+" from "+pvp);
    } else {
      l = this.pilot.getStorm().getURLClassLoaderFactory().createURLClassLoader(urls);
      synchronized (loaderLock) {
        this.loader = l;
        this.loaderUrls = urls;
      }
      if (Debug.trace) {
        StringBuffer sb = new StringBuffer();
        sb.append("New loader: ");
        sb.append(l);
        for (int i = 0; i != urls.length; i++) {
          sb.append('\n');
          sb.append("\turls[");
          sb.append(i);
          sb.append("]=");
          sb.append(urls[i]);
        }
        Debug.trace(sb.toString());
      }
    }
  }

  /**
   * Order matters; java.net.URL.equals compares resolved hosts, so it can involve name lookups.
   */
  static private boolean sameUrls(URL[] u1, URL[] u2) {
    if (u1.length != u2.length) {
      return false;
    }
    for (int i = u1.length-1; i >= 0; i--) {
      if (!u1[i].equals(u2[i])) {
        return false;
      }
    }
    return true;
  }

  void addParam(String name, String value){
     // Ignored after init. Keys are trimmed and lowercased so getParameter finds them
     // case-insensitively.
     if (!inited){
       params.put(name.trim().toLowerCase(), value);
     }
  }

  void setTargetFrame(String tf){
    targetFrame = tf;
  }

  //AudioClip stuff
  public void loop(){
  }
  /**
   * These AudioClip methods do nothing; getAudioClip falls back to returning this viewer as a
   * silent clip.
   */
  public void play(){
  }
  public void stop(){
  }

  /**
   * True only between a successful start and the next stop or destroy.
   */
  public boolean isActive(){
    return running;
  }

  public URL getDocumentBase(){
    return documentBase;
  }
  public URL getCodeBase(){
    return codeBase;
  }
  /**
   * Return the parameter value
   */
  public String getParameter(String name){
    // Values that are not Strings are treated as absent.
    Object value = params.get(name.toLowerCase());
    if (value instanceof String) {
      return (String)value;
    }
    return null;
  }

  public void appletResize(int width, int height){
    // No resize is applied either way.
    if (ignoreResize) return;

  }

  public AppletContext getAppletContext(){
    return this;
  }

  /**
   * Tries the registered callback first, then sun.applet.AppletAudioClip by reflection, and
   * finally returns this silent clip.
   */
  public AudioClip getAudioClip(URL url) {
    AudioClipCallback callback = ThePilot.getAudioClipCallback();
    if (callback != null) {
      return callback.getAudioClip(url);
    }
    try {
      // Reflection avoids a compile-time dependency on sun.applet,
      // which may not be available
      final Class clazz = Class.forName("sun.applet.AppletAudioClip");
      final Class[] ac = new Class[1];
      ac[0] = Class.forName("java.net.URL");
      final Constructor ctor = clazz.getConstructor(ac);

      final Object[] ao = new Object[1];
      ao[0] = url;
      return (AudioClip)ctor.newInstance(ao);
    } catch(Exception e) {
      if (Debug.ex) Debug.ex(e);
    }
    return this;
  }

  public Image getImage(URL url) {
    Image image = null;
    // Returns null until a class loader has been set.
    if (loader != null) {
      image = Toolkit.getDefaultToolkit().getImage(url);
    }
    return image;
  }

  public Applet getApplet(String name) {
    // A null name returns this viewer's applet. Otherwise sibling viewports under the same parent
    // are searched for a pilot whose "name" viewport property matches; the parent must not be
    // null.
    if (name == null) {
      return getAppletComponent();
    } else {
      Enumeration vpen = pilot.getPilotViewport().getParent().getChildren();
      while (vpen.hasMoreElements()){
        Viewport vp = (Viewport)vpen.nextElement();
        Pilot pilot = vp.getPilot();
        if (pilot != null) {
          if (pilot instanceof ThePilot) {
            ThePilot thePilot = (ThePilot)pilot;
            String nm = (String) thePilot.getViewportProperty("name");
            if ((nm != null) && nm.equals(name)) {
              return thePilot.getApplet();
            }
          }
        }
      }
    }
    return null;
  }

  public Enumeration getApplets(){
    Vector applets = new Vector();
    // Collects every loaded applet under the same parent viewport, this one included.
    Enumeration vpen = pilot.getPilotViewport().getParent().getChildren();
    while (vpen.hasMoreElements()){
      Viewport vp = (Viewport)vpen.nextElement();
      Pilot pilot = vp.getPilot();
      if (pilot != null && pilot instanceof ThePilot) {
        ThePilot thePilot = (ThePilot)pilot;
        Applet app = thePilot.getApplet();
        if (app != null) applets.addElement(app);
      }
    }
    return applets.elements();
  }

  public void showDocument(URL url) {
    // targetFrame defaults to "_self" unless setTargetFrame changed it.
    showDocument(url, targetFrame);
  }
  public void showDocument(URL url, String targetFrame) {
    // Queued so navigation happens on the handler thread after any earlier lifecycle events.
    enqueue(new AppletEvent(10, url, targetFrame));
  }
  public void showStatus(String status) {
    // Sent as a "statusLine" property change from the pilot.
    pilot.firePropertyChange("statusLine",null,status);
  }
  public InputStream getStream(String key) {
    return (InputStream) streams.get(key);
  }
  /**
   * The stream is read to its end into a 4097-byte buffer and stored as an in-memory copy that
   * replaces any earlier entry for the key. A 100-byte stream reads 100 bytes, then -1, and stores
   * 100 bytes. Filling all 4097 bytes throws, so at most 4096 bytes are accepted.
   */
  public void setStream(String key, InputStream stream) throws IOException {
    // Streams are shared with applets reusing this class loader.
    byte[] b = new byte[4097];
    int pos = 0;
    do {
      int len = stream.read(b, pos, b.length-pos);
      if (len == -1) {
        byte[] c = new byte[pos];
        System.arraycopy(b, 0, c, 0, pos);
        ByteArrayInputStream bis = new ByteArrayInputStream(c);
        streams.put(key, bis);
        return;
      }
      pos += len;
    } while (pos != b.length);
    throw new IOException(); // Stream longer than the buffer
  }
  /**
   * Lets subclasses reach the same table, which may be shared with other viewers.
   */
  protected final Hashtable getStreams() {
    return streams;
  }

}
