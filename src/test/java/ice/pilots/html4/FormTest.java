/*
 * Checks HTML forms both as DOM objects and as AWT controls on screen. The first tests parse a
 * form and check the URL-encoded and multipart data it would send and what reset restores; the
 * others show pages in a viewport, drive the controls through the event queue and mouse events,
 * and check what a local HttpServer receives. serve, control, click and value are shared helpers,
 * and Poll.until waits out the work that happens on other threads.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import ice.storm.Poll;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.List;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class FormTest {
    /**
     * Covers each kind of control: a value holding an entity, an empty field, a checked box
     * without value, an unchecked box, a radio group, a disabled hidden field, a submit, a
     * multiple select, a textarea and a button.
     */
    private static final String FORM = "<form><input name=t value='a b&amp;c'><input name=e>"
        + "<input type=checkbox name=c checked><input type=checkbox name=d value=no>"
        + "<input type=radio name=r value=1><input type=radio name=r value=2 checked>"
        + "<input type=hidden name=h value=x disabled><input type=submit name=s value=go>"
        + "<select name=m multiple><option>o1<option selected value=v2>o2<option selected>o3</select>"
        + "<textarea name=ta>l1\nl2</textarea><button name=b value=bv>B</button></form>";

    @Test
    void controlsRecordTheirValuesUrlEncoded() throws Exception {
        DDocument doc = Html4Kit.parse(FORM);
        DFormElement form = (DFormElement) doc.getForms().item(0);
        DInputElement submit = (DInputElement) doc.getElementsByName("s").item(0);
        DInputElement button = (DInputElement) doc.getElementsByName("b").item(0);
        // The submitter's own name is sent; the unchecked box and the disabled field are not; a
        // box without value sends on; space becomes +, & becomes %26 and the newline %0D%0A; each
        // selected option sends its value or else its text.
        assertEquals("t=a+b%26c&e=&c=on&r=2&s=go&m=v2&m=o3&ta=l1%0D%0Al2",
                     form.getSubmitData(submit).getURLEncoded());
        // A button without a type attribute counts as a submit.
        assertEquals("submit", button.getType());
        // With the button as submitter, s is left out and b=bv is sent at the button's place in
        // the form.
        assertEquals("t=a+b%26c&e=&c=on&r=2&m=v2&m=o3&ta=l1%0D%0Al2&b=bv",
                     form.getSubmitData(button).getURLEncoded());
    }

    @Test
    void resetRestoresWhatThePageGave() {
        DDocument doc = Html4Kit.parse(FORM);
        DInputElement e = (DInputElement) doc.getElementsByName("e").item(0);
        DInputElement radio = (DInputElement) doc.getElementsByName("r").item(0);
        DTextAreaElement ta = (DTextAreaElement) doc.getElementsByName("ta").item(0);
        assertEquals("", e.getDefaultValue());
        e.setValue("typed");
        // Checking the first radio unchecks the second of the same name.
        radio.setChecked(true);
        ta.setValue("new");
        assertEquals(false, ((DInputElement) doc.getElementsByName("r").item(1)).getChecked());
        ((DFormElement) doc.getForms().item(0)).reset();
        assertEquals("", e.getValue());
        assertEquals(false, radio.getChecked());
        assertEquals("l1\nl2", ta.getValue());
    }

    @Test
    void multipartSendsTheContentOfAFile() throws Exception {
        File f = File.createTempFile("upload", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), "DATA".getBytes());
        DDocument doc = Html4Kit.parse("<form enctype=multipart/form-data><input name=n value=v>"
                                       + "<input type=file name=f value=\"" + f.getPath() + "\"></form>");
        // With no submitter the data holds just n and f, and XX is the boundary; the file part
        // carries only the file's name and its bytes.
        String body = new String(((DFormElement) doc.getForms().item(0)).getSubmitData(null).getMultipart("XX"));
        assertEquals("--XX\r\nContent-Disposition: form-data; name=\"n\"\r\n\r\nv\r\n"
                     + "--XX\r\nContent-Disposition: form-data; name=\"f\"; filename=\"" + f.getName()
                     + "\"\r\nContent-Type: application/octet-stream\r\n\r\nDATA\r\n--XX--\r\n", body);
    }

    @Test
    void aPageFormIsPostedWithItsType() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // An array so the handler lambda can write the result back.
        String[] posted = new String[1];
        server.createContext("/", ex -> {
            // Only the POST body is kept; every request, GET or POST, gets the same form page
            // back.
            if (ex.getRequestMethod().equals("POST")) {
                posted[0] = ex.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(ex.getRequestBody().readAllBytes());
            }
            byte[] page = "<form method=post enctype=multipart/form-data action=/go target=_self><input name=n value=v></form>".getBytes();
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        StormBase base = new StormBase();
        base.setContainer(new Frame(), "main");
        base.renderContent("http://127.0.0.1:" + server.getAddress().getPort() + "/", null, "main");
        Viewport vp = base.findViewportByName("main");
        // Loading runs on other threads, so wait until the viewport's pilot has parsed the form.
        Poll.until(() -> vp.getPilot() instanceof ThePilot
            && ((ThePilot) vp.getPilot()).getDDocument().getForms().getLength() == 1);
        ((DFormElement) ((ThePilot) vp.getPilot()).getDDocument().getForms().item(0)).submit();
        Poll.until(() -> posted[0] != null);
        // The boundary is a run of dashes and word characters, and \1 checks the body uses the
        // same one as the header.
        assertTrue(posted[0].matches("(?s)multipart/form-data; boundary=(-+\\w+)\n--\\1\r\n.*name=\"n\"\r\n\r\nv\r\n--\\1--\r\n"),
                   posted[0]);
        server.stop(0);
    }

    /** Starts a server on 127.0.0.1 that keeps the path and query of each request. */
    static HttpServer serve(Vector got) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The request URI keeps the path and the query the form built.
            got.add(ex.getRequestURI().toString());
            ex.getResponseHeaders().set("Content-Type", "text/html");
            // Four bytes, the length of sent.
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("sent".getBytes());
            ex.close();
        });
        server.start();
        return server;
    }

    /** The control that shows the element named name (the nth of that name). */
    static Component control(ThePilot pilot, String name, int n) {
        // The node painter of a form control is the AWT component that shows it.
        return (Component) pilot.getView().getNodePainter((DNode) pilot.getDDocument().getElementsByName(name).item(n));
    }

    /** Moves the pointer onto c, clicks at (x, y) and moves it off. */
    static void click(Component c, int x, int y) throws Exception {
        // The full sequence from entering to leaving, so the control sees a whole click.
        for (int id : new int[] {MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED,
                                 MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_EXITED})
            LayoutTest.mouse(c, id, x, y);
    }

    static String value(ThePilot pilot, String name) {
        DNode n = (DNode) pilot.getDDocument().getElementsByName(name).item(0);
        // Reads from the DOM, not from the component, to see what the form itself holds.
        return n instanceof DTextAreaElement ? ((DTextAreaElement) n).getValue() : ((DInputElement) n).getValue();
    }

    @Test
    void theControlsOfAShownFormSendWhatTheUserGaveThem() throws Exception {
        Vector got = new Vector();
        HttpServer server = serve(got);
        File f = File.createTempFile("upload", ".txt");
        f.deleteOnExit();
        ThePilot pilot = Html4Kit.show("<form action=http://127.0.0.1:" + server.getAddress().getPort() + "/go>"
            + "<input name=t value=a> <input name=e> <input type=password name=p> <input type=checkbox name=c value=y>"
            + " <input type=radio name=r value=1 checked> <input type=radio name=r value=2> <select name=s><option>s1"
            + "<option value=v2>s2</select> <select name=m multiple><option>m1<option>m2<option>m3</select>"
            + " <textarea name=ta>x</textarea> <input type=file name=f><input type=hidden name=h value=hv>"
            + " <input type=submit name=go value=Go></form>", 700);
        // AWT components are changed on the event dispatch thread.
        EventQueue.invokeAndWait(() -> {
            ((TextField) control(pilot, "t", 0)).setText("typed");
            ((TextField) control(pilot, "p", 0)).setText("secret");
            ((TextArea) control(pilot, "ta", 0)).setText("two\nlines");
            ((TextField) ((Container) control(pilot, "f", 0)).getComponent(0)).setText(f.getPath());
            Choice s = (Choice) control(pilot, "s", 0);
            // Choice.select sends no ItemEvent, so one is dispatched by hand for the form to
            // notice.
            s.select(1);
            s.dispatchEvent(new ItemEvent(s, ItemEvent.ITEM_STATE_CHANGED, "s2", ItemEvent.SELECTED));
            List m = (List) control(pilot, "m", 0);
            // Only the events mark m1 and m3; no select call is made on the list.
            m.dispatchEvent(new ItemEvent(m, ItemEvent.ITEM_STATE_CHANGED, 0, ItemEvent.SELECTED));
            m.dispatchEvent(new ItemEvent(m, ItemEvent.ITEM_STATE_CHANGED, 2, ItemEvent.SELECTED));
        });
        // The DOM takes up the text changes later, so wait until it holds them.
        Poll.until(() -> f.getPath().equals(value(pilot, "f")) && "two\nlines".equals(value(pilot, "ta")));
        click(control(pilot, "c", 0), 3, 3);
        click(control(pilot, "r", 1), 3, 3);
        click(control(pilot, "go", 0), 3, 3);
        Poll.until(() -> !got.isEmpty());
        // Pairs come in document order; the password is sent as typed and the file input sends
        // only the file's name in a GET.
        assertEquals("/go?t=typed&e=&p=secret&c=y&r=2&s=v2&m=m1&m=m3&ta=two%0D%0Alines&f=" + f.getName()
                     + "&h=hv&go=Go", got.get(0));
        server.stop(0);
    }

    @Test
    void anImageInputSendsThePointClicked() throws Exception {
        Vector got = new Vector();
        HttpServer server = serve(got);
        File png = File.createTempFile("img", ".png");
        png.deleteOnExit();
        // A 30 by 20 image, so the loaded box can be told apart by its width.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        ThePilot pilot = Html4Kit.show("<form action=http://127.0.0.1:" + server.getAddress().getPort()
            + "/i><input type=image id=i name=i src='" + png.toURI() + "'></form>", 300);
        CSSBox image = ((InlineBox) Html4Kit.box(pilot, "i")).first;
        // Wait until the image has loaded and the box has taken its width.
        Poll.until(() -> image.width == 30);
        Point p = new Point();
        image.findAbsolutePosition(p);
        // The click lands 5 and 7 pixels into the image, and those offsets are what the image
        // input sends as i.x and i.y.
        click(((Container) pilot.getPilotViewport().getPilotComponent()).getComponent(0), p.x + 5, p.y + 7);
        Poll.until(() -> !got.isEmpty());
        assertEquals("/i?i.x=5&i.y=7", got.get(0));
        server.stop(0);
    }

    @Test
    void resetShowsWhatThePageGaveAgain() throws Exception {
        ThePilot pilot = Html4Kit.show("<form><input name=t value=a><input type=file name=f><input type=reset name=r></form>", 500);
        TextField file = (TextField) ((Container) control(pilot, "f", 0)).getComponent(0);
        EventQueue.invokeAndWait(() -> {
            ((TextField) control(pilot, "t", 0)).setText("b");
            file.setText("path");
        });
        Poll.until(() -> "path".equals(value(pilot, "f")) && "b".equals(value(pilot, "t")));
        click(control(pilot, "r", 0), 3, 3);
        // Reset empties the file's text field and brings back the page's value a.
        Poll.until(() -> file.getText().isEmpty() && ((TextField) control(pilot, "t", 0)).getText().equals("a"));
    }

    @Test
    void backShowsTheFormAsItWasLeft() throws Exception {
        ThePilot pilot = Html4Kit.show("<form><input name=t><input type=checkbox name=c></form>", 300);
        Viewport vp = pilot.getPilotViewport();
        String page = vp.getLocation();
        EventQueue.invokeAndWait(() -> ((TextField) control(pilot, "t", 0)).setText("kept"));
        Poll.until(() -> "kept".equals(value(pilot, "t")));
        click(control(pilot, "c", 0), 3, 3);
        // Another page in the same viewport and then back: the new controls must show the typed
        // text and the ticked box.
        Html4Kit.show("other", 300);
        Html4Kit.base.goBack("main");
        Poll.until(() -> page.equals(vp.getLocation()) && vp.getPilot() instanceof ThePilot
            && control((ThePilot) vp.getPilot(), "t", 0) instanceof TextField
            && ((TextField) control((ThePilot) vp.getPilot(), "t", 0)).getText().equals("kept")
            && control((ThePilot) vp.getPilot(), "c", 0) instanceof Checkbox
            && ((Checkbox) control((ThePilot) vp.getPilot(), "c", 0)).getState());
    }
}
