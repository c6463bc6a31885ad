package ice.net;

/**
 * A store of CachedObjects by URL, held by a CacheManager.
 */
public interface Cache {
    void submit(CachedObject object);
    CachedObject get(String url);
    String getName();
    void setManager(CacheManager manager);
}
