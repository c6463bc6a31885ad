package ice.pilots.applet;

import static org.junit.jupiter.api.Assertions.*;

import ice.pilots.html4.Html4Kit;
import ice.storm.Poll;
import ice.storm.Viewport;

import java.applet.Applet;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Applets in a page shown as the browser shows it. Their classes, Hello and banner.Banner in
 * banner.jar, are test resources beside this class, loaded from there as a code base.
 */
class AppletTest {
    static final String CODEBASE = AppletTest.class.getResource("Hello.class").toString().replace("Hello.class", "");

    /** An applet tag for Hello with these PARAM tags. */
    static String hello(String params) {
        return "<applet code=Hello.class codebase='" + CODEBASE + "' width=120 height=30>" + params + "</applet>";
    }

    static Viewport vp;
    static Vector log = new Vector();

    /**
     * Shows the page in the window, logging from then on what its status line gets, with
     * "onload" where the page's loading is done.
     */
    static void show(String html) throws Exception {
        if (vp == null) {
            vp = Html4Kit.show("<p>", 300).getPilotViewport();
            vp.addPropertyChangeListener(e -> {
                if (e.getPropertyName().equals("statusLine")) log.add(e.getNewValue());
                if (e.getSource() == vp && "finished".equals(e.getNewValue())) log.add("onload");
            });
        }
        log.clear();
        Html4Kit.show(html, 300);
    }

    static Applet applet(Viewport v) {
        return ((ThePilot) v.getPilot()).getApplet();
    }

    @Test
    void anAppletGetsItsParamsAndBoxAndLivesWithThePage() throws Exception {
        show(hello("<param name=Text value='from a param'>")
            + "<applet code=banner.Banner archive=banner.jar codebase='" + CODEBASE + "' width=90 height=20></applet>");
        // the page's onload waits for the applet's init
        Poll.until(() -> log.contains("start") && log.lastIndexOf("onload") > log.indexOf("init"));
        Applet applet = applet(vp.getFirstChild());
        assertEquals("from a param", applet.getParameter("TEXT"));
        Poll.until(() -> applet.getWidth() == 120 && applet.getHeight() == 30);
        assertEquals("banner.Banner", applet(vp.getFirstChild().getNextSibling()).getClass().getName());
        Html4Kit.show("<p>next", 300);
        Poll.until(() -> log.contains("destroy"));
        log.retainAll(List.of("init", "start", "stop", "destroy"));
        assertEquals("[init, start, stop, destroy]", log.toString());
    }

    @Test
    void aClickCallsShowDocumentWhichLoadsThePage() throws Exception {
        File two = File.createTempFile("two", ".html");
        two.deleteOnExit();
        Files.writeString(two.toPath(), "<p>two");
        show(hello("<param name=text value=x><param name=href value='" + two.getName() + "'>"));
        Poll.until(() -> log.contains("start"));
        Applet applet = applet(vp.getFirstChild());
        EventQueue.invokeAndWait(() -> applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_CLICKED,
            0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
        Poll.until(() -> Poll.uri(two).equals(vp.getLocation()));
    }

    @Test
    void aMissingClassOrAFailingInitLeavesThePageWorking() throws Exception {
        show("<applet code=NoSuchApplet width=20 height=20></applet>" + hello("<param name=fail value=broken>"));
        String failed = "Applet <Hello>: java.lang.IllegalStateException: broken";
        Poll.until(() -> log.contains("load: class NoSuchApplet not found") && log.contains(failed)
            && log.lastIndexOf("onload") > log.indexOf(failed));
        // the applet whose init threw is disposed with its page
        Html4Kit.show("<p>next", 300);
        Poll.until(() -> log.contains("Applet disposed."));
    }

    @Test
    void anAppletShownAloneRunsWithoutParams() throws Exception {
        show("<p>");
        vp.getPilot().getStorm().renderContent(CODEBASE + "Hello.class", "application/java", "main");
        Poll.until(() -> log.contains("start"));
    }
}
