package ice.pilots.applet;

import java.net.URL;

/**
 * A request queued for an applet's handler thread: 0 dispose, 2 init (then start), 3 start,
 * 4 stop, 5 destroy, 6 quit, 9 loading done, 10 show the document url in targetFrame.
 */
class AppletEvent {
  final int id;
  AppletEvent next;
  URL url;
  String targetFrame;

  AppletEvent(int id) {
    this.id = id;
  }

  AppletEvent(int id, URL url, String targetFrame) {
    this(id);
    this.url = url;
    this.targetFrame = targetFrame;
  }
}
