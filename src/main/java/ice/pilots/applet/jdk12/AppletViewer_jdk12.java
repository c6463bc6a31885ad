package ice.pilots.applet.jdk12;

import ice.pilots.applet.AppletViewer;

import java.util.Iterator;

/**
 * The viewer for JVMs that have java.util.Iterator, which AppletContext.getStreamKeys returns.
 */
public class AppletViewer_jdk12 extends AppletViewer {
  public Iterator getStreamKeys() {
    return getStreams().keySet().iterator();
  }
}
