package ice.storm;

import ice.util.alg.Session;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Resolves locations and makes URLs and loaders for them, one instance per session.
 * <code>about:</code> locations are served by AboutConnection.
 */
public class UrlMaster {
    private static final URLStreamHandler aboutHandler = new URLStreamHandler() {
        protected URLConnection openConnection(URL u) throws IOException {
            return new AboutConnection(u);
        }
    };

    /**
     * Returns the session's UrlMaster, made on first use.
     */
    public static UrlMaster get(Session session) {
        synchronized (session) {
            UrlMaster master = (UrlMaster) session.getResource(UrlMaster.class);
            if (master == null) {
                master = new UrlMaster();
                session.putResource(UrlMaster.class, master);
            }
            return master;
        }
    }

    // null when spec is no URL
    static URL makeURL(URL context, String spec) {
        try {
            boolean about = spec.regionMatches(true, 0, "about:", 0, 6);
            return new URL(about ? null : context, spec, about ? aboutHandler : null);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public URL newURL(URL context, String spec) {
        return makeURL(context, spec);
    }

    /**
     * Resolves a location against a base. What is no URL, such as <code>javascript:</code> code,
     * and everything when there is no base, is returned as it is.
     */
    public String resolve(String base, String location) {
        URL b = base == null ? null : makeURL(null, base);
        URL u = b == null ? null : makeURL(b, location);
        return u == null ? location : u.toExternalForm();
    }

    public ContentLoader createLoader(String spec) {
        return new ContentLoader(spec, null);
    }
}
