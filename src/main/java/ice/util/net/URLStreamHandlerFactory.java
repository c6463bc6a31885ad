package ice.util.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Hashtable;

/**
 * The stream handlers of the program, by protocol: "http" opens an ice.net.HttpURLConnection.
 * A protocol it does not hold gets null, so that the JDK's own handler serves it.
 */
public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory {
    private static Hashtable handlers = new Hashtable();

    static {
        handlers.put("http", new URLStreamHandler() {
            protected URLConnection openConnection(URL u) throws IOException {
                return new ice.net.HttpURLConnection(u);
            }

            protected int getDefaultPort() {
                return 80;
            }
        });
    }

    public URLStreamHandlerFactory() {
    }

    /** Drops the handler of a protocol, leaving it to the JDK. */
    public static void removeStreamHandler(String protocol) {
        handlers.remove(protocol);
    }

    public URLStreamHandler createURLStreamHandler(String protocol) {
        return (URLStreamHandler) handlers.get(protocol);
    }
}
