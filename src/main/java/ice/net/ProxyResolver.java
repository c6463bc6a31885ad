/*
 * Declares one lookup that maps a URL string to the proxies for it.
 */
package ice.net;

public interface ProxyResolver {
    public Proxy[] findProxy(String url) throws Exception;
}
