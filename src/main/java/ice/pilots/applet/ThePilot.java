package ice.pilots.applet;

import ice.pilots.html4.EmbeddedObject;
import ice.storm.ContentLoader;
import ice.storm.Pilot;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Panel;
import java.net.URL;

/**
 * The pilot of an applet, content of type application/java in the viewport of an APPLET or
 * OBJECT element. The location names the applet's class, the loader's params hold the element's
 * attributes and PARAMs. Its viewer loads the class, then inits and starts the applet on a
 * thread of its own; the applet is stopped and destroyed when the pilot is disposed.
 */
public class ThePilot extends Pilot {
  /** By default the JDK's audio clip, loaded from the URL. */
  private static AudioClipCallback audioClipCallback = new AudioClipCallback() {
    public AudioClip getAudioClip(URL url) {
      return Applet.newAudioClip(url);
    }
  };

  AppletViewer viewer;
  private final Panel panel = new Panel(new BorderLayout());

  public static AudioClipCallback getAudioClipCallback() {
    return audioClipCallback;
  }

  /** Sets what plays the applets' audio clips, or null for silent ones. */
  public static void setAudioClipCallback(AudioClipCallback callback) {
    audioClipCallback = callback;
  }

  public Component createComponent() {
    return panel;
  }

  /** An applet shown before is stopped; a new viewer waits for the next one. */
  public void clear(String contentType) {
    dispose();
    viewer = AppletViewer.create();
    viewer.init(this, panel);
  }

  public void parse(ContentLoader loader) {
    viewer.loadApplet(loader);
    viewer.doStart();
  }

  /** The applet is inited, or failed: the page it is in may have its onload. */
  public void onLoadingDone() {
    if (getPilotViewport() instanceof EmbeddedObject)
      ((EmbeddedObject) getPilotViewport()).releaseOnload();
  }

  public void dispose() {
    if (viewer != null)
      viewer.doStop();
  }

  /** Returns the applet, or null while none is loaded. */
  public Applet getApplet() {
    return viewer != null ? viewer.getAppletComponent() : null;
  }
}
