package ice.browser;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.WindowEvent;
import java.util.Vector;

/**
 * Starts the browser as Main does, prints the status line of the second window once its load
 * has failed or ended, then closes the two windows one after the other.
 */
public class CloseDriver {
    public static void main(String[] args) throws Exception {
        Main.main(args);
        while (windows().size() < 2) {
            Thread.sleep(50);
        }
        Vector w = windows();
        Label status = (Label) ((Frame) w.get(1)).getComponent(1);
        for (int i = 0; i < 100 && status.getText().trim().isEmpty(); i++) {
            Thread.sleep(50);
        }
        System.out.println("status: " + status.getText());
        close((Frame) w.get(0));
        Thread.sleep(1000);
        System.out.println("open: " + windows().size());
        close((Frame) w.get(1));
        Thread.sleep(10000);
        System.out.println("not ended");
    }

    static Vector windows() {
        Vector v = new Vector();
        for (Frame f : Frame.getFrames()) {
            if (f instanceof BrowserFrame && f.isDisplayable()) v.add(f);
        }
        return v;
    }

    static void close(Frame f) {
        EventQueue.invokeLater(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
    }
}
