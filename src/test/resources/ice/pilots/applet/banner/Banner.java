package banner;

import java.applet.Applet;
import java.awt.Graphics;

/**
 * A test applet kept in banner.jar: draws its "text" param. Built with:
 * javac --release 8 banner/Banner.java && jar cf banner.jar banner/Banner.class
 */
public class Banner extends Applet {
  public void paint(Graphics g) {
    g.drawString(getParameter("text"), 5, 15);
  }
}
