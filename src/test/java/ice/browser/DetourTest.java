/*
 * Starts the browser against a local HTTP server that counts its requests, with the
 * ice.browser.http.detour property set, and waits until the main viewport has reached the asked
 * URL through the loading page. The server must have seen two requests, and the viewport must show
 * the URL with the text pilot.
 */
package ice.browser;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import ice.storm.Poll;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

class DetourTest {
    @Test
    void firstHttpPageTakesTheDetourPage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The count sits in a one-element array so that the handler lambda, which runs on the
        // server's thread, can change it.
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
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p.txt";
        // -nosm keeps this JVM without a security manager, and -m:ProbeModule makes the base
        // reachable for the checks below.
        Main.main(new String[] {"-nosm", "-m:ProbeModule", url});
        // the loading page, parsed by html4, leads on through its meta refresh to the page asked for
        Poll.until(() -> requests[0] == 2 && url.equals(ProbeModule.base.findViewportByName("icemain0").getLocation())
            && ProbeModule.base.findViewportByName("icemain0").getPilot() instanceof ice.pilots.text.ThePilot);
        server.stop(0);
    }
}
