package ice.net;

/**
 * What a cache asks the connection a response came through.
 */
public interface CacheCallback {
    /** True when the request posted data; such responses are not cached. */
    boolean wasPosted();
}
