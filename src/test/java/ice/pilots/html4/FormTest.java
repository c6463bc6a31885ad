package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import ice.storm.Poll;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Frame;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class FormTest {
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
        assertEquals("t=a+b%26c&e=&c=on&r=2&s=go&m=v2&m=o3&ta=l1%0D%0Al2",
                     form.getSubmitData(submit).getURLEncoded());
        assertEquals("submit", button.getType());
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
        String body = new String(((DFormElement) doc.getForms().item(0)).getSubmitData(null).getMultipart("XX"));
        assertEquals("--XX\r\nContent-Disposition: form-data; name=\"n\"\r\n\r\nv\r\n"
                     + "--XX\r\nContent-Disposition: form-data; name=\"f\"; filename=\"" + f.getName()
                     + "\"\r\nContent-Type: application/octet-stream\r\n\r\nDATA\r\n--XX--\r\n", body);
    }

    @Test
    void aPageFormIsPostedWithItsType() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] posted = new String[1];
        server.createContext("/", ex -> {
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
        Poll.until(() -> vp.getPilot() instanceof ThePilot
            && ((ThePilot) vp.getPilot()).getDDocument().getForms().getLength() == 1);
        ((DFormElement) ((ThePilot) vp.getPilot()).getDDocument().getForms().item(0)).submit();
        Poll.until(() -> posted[0] != null);
        assertTrue(posted[0].matches("(?s)multipart/form-data; boundary=(-+\\w+)\n--\\1\r\n.*name=\"n\"\r\n\r\nv\r\n--\\1--\r\n"),
                   posted[0]);
        server.stop(0);
    }
}
