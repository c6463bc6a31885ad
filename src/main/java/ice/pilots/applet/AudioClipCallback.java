package ice.pilots.applet;

import java.applet.AudioClip;
import java.net.URL;

/**
 * Plays the audio clips of applets, which the viewer alone cannot.
 * @see ThePilot#setAudioClipCallback
 */
public interface AudioClipCallback {
  AudioClip getAudioClip(URL url);
}
