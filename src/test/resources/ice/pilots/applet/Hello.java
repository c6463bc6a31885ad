import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.net.URL;

/**
 * A test applet: draws its "text" param, tells its life on the status line, shows the page of
 * its "href" param when clicked, tries to read the file of its "read" param and throws in init
 * when it has a "fail" param. Built with: javac --release 8 Hello.java
 */
public class Hello extends Applet {
  String text;

  public void init() {
    showStatus("init");
    text = getParameter("text");
    if (getParameter("read") != null) {
      try {
        new FileInputStream(getParameter("read")).close();
        text = "read " + getParameter("read");
      } catch (Exception e) {
        text = e.toString();
      }
      showStatus(text);
    }
    if (getParameter("fail") != null)
      throw new IllegalStateException(getParameter("fail"));
    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
  }

  public void start() { showStatus("start"); }
  public void stop() { showStatus("stop"); }
  public void destroy() { showStatus("destroy"); }

  protected void processMouseEvent(MouseEvent e) {
    if (e.getID() == MouseEvent.MOUSE_CLICKED) {
      try {
        getAppletContext().showDocument(new URL(getDocumentBase(), getParameter("href")));
      } catch (Exception x) {
        showStatus(x.toString());
      }
    }
  }

  public void paint(Graphics g) {
    g.drawString(text, 5, 15);
  }
}
