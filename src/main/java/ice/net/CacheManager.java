package ice.net;

import ice.debug.Debug;

import java.net.URL;
import java.util.Vector;

/**
 * Holds the caches (a FileCache, say) that HttpURLConnection looks in before it asks the
 * server, and hands them the complete responses that CachedInputStream collects.
 * Install it with HttpURLConnection.setCacheManager.
 */
public class CacheManager {
    private HttpSession session;
    private Vector caches = new Vector();

    public CacheManager() {
        session = HttpSession.getDefaultSession();
    }

    /** Adds a cache; lookups ask the caches in the order they were added. */
    public void addCache(Cache cache) {
        cache.setManager(this);
        caches.addElement(cache);
    }

    HttpSession getSession() {
        return session;
    }

    /** The stored response for url, fresh or not, or null. */
    public CachedObject getCachedObject(URL url, HttpURLConnection con) {
        if (!con.getUseCaches())
            return null;
        for (int i = 0; i < caches.size(); i++) {
            CachedObject o = ((Cache) caches.elementAt(i)).get(url.toExternalForm());
            if (o != null) {
                o.session = session;
                o.lastAccessed = System.currentTimeMillis();
                return o;
            }
        }
        return null;
    }

    /** Stores a complete response in every cache. */
    public void submit(CachedObject object) {
        for (int i = 0; i < caches.size(); i++)
            ((Cache) caches.elementAt(i)).submit(object);
    }

    /** Told by a cache that it dropped an entry. */
    public void wasDeleted(CachedObject object, Cache cache) {
        if (Debug.trace && object != null)
            Debug.trace(cache.getName() + " dropped " + object.url);
    }

    /** An entry is of no more use once it is stale and has no Last-Modified date to revalidate with. */
    public boolean isExpired(long expires, long recieved, long lastModified, long maxAge) {
        return lastModified <= 0 && !CachedObject.isFresh(session, expires, recieved, lastModified, maxAge);
    }
}
