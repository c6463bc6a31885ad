package ice.net;

import java.util.Date;

/**
 * A store of CachedObjects by URL, held by a CacheManager.
 */
public interface Cache {
    void submit(CachedObject object);
    boolean has(String url);
    void delete(String url, boolean notifyManager);
    CachedObject get(String url);
    void clear();
    void clearExpired();
    void setMaxSize(long size);
    long getMaxSize();
    long getCurrentSize();
    void setExpires(String url, Date date);
    String getName();
    void setManager(CacheManager manager);
}
