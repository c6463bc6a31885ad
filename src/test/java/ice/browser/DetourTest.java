package ice.browser;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import ice.storm.ContentLoader;
import ice.storm.Poll;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

class DetourTest {
    @Test
    void firstHttpPageTakesTheDetourPage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int[] requests = new int[1];
        server.createContext("/", ex -> {
            requests[0]++;
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("x\n".getBytes());
            ex.close();
        });
        server.start();
        System.setProperty("ice.browser.http.detour", "true");
        Main.main(new String[] {"-nosm", "-m:ProbeModule", "http://127.0.0.1:" + server.getAddress().getPort() + "/p.txt"});
        // the page made from the template comes with no location of its own
        Poll.until(() -> ProbeModule.ended.stream().anyMatch(l -> ((ContentLoader) l).getLocation() == null
            && "text/html".equals(((ContentLoader) l).getContentType())));
        assertEquals(1, requests[0]);
        assertNull(ProbeModule.base.findViewportByName("icemain0").getLocation());
        server.stop(0);
    }
}
