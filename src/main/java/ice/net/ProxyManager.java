/*
 * Decides which proxy, if any, a connection to a host should go through. Settings come from system
 * properties, read by the no-argument constructor or by rereadProperties, or from the setters.
 * They are kept in four tables: global proxies keyed by protocol, per-domain proxies keyed by
 * protocol joined directly to domain, and exact hosts and domain suffixes that bypass proxies.
 * whatProxy and findProxy return nothing when proxy use is off or the host is exempt. Otherwise
 * they return the per-domain proxy for the longest matching domain suffix, falling back to the
 * global proxy for the protocol.
 */
package ice.net;

import ice.debug.Debug;
import ice.util.Defs;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class ProxyManager implements ProxyResolver {

    private HttpSession session = null;
    private boolean useProxy;
    /**
     * Maps a protocol name such as "http" to its fallback proxy, one proxy per protocol.
     */
    private Hashtable globalProxies = new Hashtable();
    /**
     * Keys are the protocol with the domain appended and no separator, e.g. "https" plus
     * "example.com" gives "httpsexample.com"; lookups and getDomainsForProxy rely on that form.
     */
    private Hashtable proxyByDomain = new Hashtable();
    /**
     * Exact host names exempt from proxying, stored lowercased with the key equal to the value.
     */
    private Hashtable noProxyHosts = new Hashtable();
    /**
     * Domain suffixes exempt from proxying, stored lowercased without their leading "*." pattern.
     */
    private Hashtable noProxyDomains = new Hashtable();
    private static Hashtable proxyCache = new Hashtable();

    /**
     * Uses the given session and reads no system properties, so proxy use stays off until
     * setProxyUse turns it on or rereadProperties finds a configured proxy.
     */
    public ProxyManager(HttpSession session) {
        this.session = session;
    }

    public ProxyManager() {
        // The session is set before loading because loadProxySettings reads its debug flag.
        this.session = HttpSession.getDefaultSession();
        loadProxySettings();
    }

    /**
     * Adds settings from system properties on top of what is already held. Nothing is cleared, so
     * a property that has been removed leaves its earlier entry in place. Any configured proxy
     * host or proxydomains value turns proxy use on, and nothing here turns it off.
     */
    private void loadProxySettings() {
        // first, the http.proxyHost, http.proxyPort pair...
        String host = Defs.sysProperty("http.proxyHost");
        // An empty property counts as unset, so no proxy is registered for it.
        if ("".equals(host)) {
            host = null;
        }

        int port = Defs.sysPropertyInt("http.proxyPort", 80);
        if (host != null) {
            setGlobalProxy(new Proxy(host, port, "http"));
            setProxyUse(true);
            if (session.debugMode) {
                Debug.trace("http.proxyHost is " + host + " http.proxyPort is " + port);
            }
        }

        // now the https.proxy host and port

        host = Defs.sysProperty("https.proxyHost");
        if ("".equals(host)) {
            host = null;
        }

        // As with http, a missing port falls back to 80.
        port = Defs.sysPropertyInt("https.proxyPort", 80);
        if (host != null) {
            setGlobalProxy(new Proxy(host, port, "https", true));
            setProxyUse(true);
            if (session.debugMode) {
                Debug.trace("https.proxyHost is " + host + " https.proxyPort is " + port);
            }
        }

        // non proxy hosts...

        String nonProxyHosts = Defs.sysProperty("http.nonProxyHosts");
        if (nonProxyHosts != null) {
            if (session.debugMode) {
                Debug.trace("Nonproxyhosts is sat: " + nonProxyHosts);
            }
            // Entries are separated by '|' and each goes through setNoProxy, so a token containing
            // '*' becomes a domain suffix.
            final StringTokenizer st = new StringTokenizer(nonProxyHosts, "|");

            while (st.hasMoreTokens()) {
                final String current = st.nextToken();
                if (session.debugMode) {
                    Debug.trace("Nonproxyhosts token to parse is " + current);
                }

                setNoProxy(current);
            }
        }

        // finally, the proxyDomains definitions...

        String proxyDomains = Defs.sysProperty("ice.net.proxydomains");
        if (proxyDomains != null) {
            setProxyUse(true); // enable proxy usage

            final StringTokenizer st = new StringTokenizer(proxyDomains, ":;");
            String protocol = null, domain = null, phost = null;
            int pport = 0;
            Proxy p = null;
            try {
                while (st.hasMoreTokens()) {
                    protocol = st.nextToken();
                    // Entries come in groups of four, protocol:domain:host:port, split on ':' or
                    // ';'. An incomplete trailing group or a port that is no number ends parsing,
                    // and the groups already read are kept.
                    domain = st.nextToken();
                    phost = st.nextToken();
                    pport = Integer.parseInt(st.nextToken());

                    p = new Proxy(phost, pport, protocol);

                    // The key keeps protocol and domain as given, without lowercasing, e.g.
                    // "http:example.com:proxyhost:8080" stores the key "httpexample.com".
                    proxyByDomain.put(protocol + domain, p);
                }
            } catch (NoSuchElementException nsex) {
                // no more elems
            } catch (NumberFormatException nfex) {
            }

        }

    }

    /**
     * Reads the properties again without clearing anything, so it only adds entries or overwrites
     * those with the same protocol or key.
     */
    public void rereadProperties() {
        loadProxySettings();
    }

    public boolean getProxyUse() {
        return this.useProxy;
    }

    public void setProxyUse(boolean value) {
        useProxy = value;
    }

    /**
     * Leaves the no-proxy lists and the proxy-use flag untouched.
     */
    public void removeAllProxies() {
        proxyByDomain.clear();
        globalProxies.clear();
    }

    public void setGlobalProxy(Proxy p) {
        if (p != null) {
            // A second proxy for the same protocol replaces the first.
            globalProxies.put(p.getProtocol(), p);
        }
    }

    public Proxy getGlobalProxy() {
        return getGlobalProxy("http");
    }

    public Proxy getGlobalProxy(String protocol) {
        return (Proxy)globalProxies.get(protocol);
    }

    public Proxy[] getAllGlobalProxies() {
        Proxy[] res = new Proxy[globalProxies.size()];
        Enumeration e = globalProxies.elements();
        int n = 0;
        while (e.hasMoreElements()) {
            res[n++] = (Proxy)e.nextElement();
        }
        return res;
    }

    public void setProxyDomain(String domain, Proxy p) {
        // Lowercases both parts of the key, unlike setProxyForDomain.
        proxyByDomain.put(p.getProtocol().toLowerCase() + domain.toLowerCase(), p);
    }

    public void removeProxy(String domain) {
        removeProxy(domain, "http");
    }

    public void removeProxy(String domain, String protocol) {
        // Only the domain is lowercased, so the protocol must match the case used when the entry
        // was stored.
        proxyByDomain.remove(protocol + domain.toLowerCase());
    }

    public void removeGlobalProxy(Proxy p) {
        Enumeration keys = globalProxies.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            // Compares by identity, so only that exact Proxy object is removed, under any key that
            // maps to it.
            if (globalProxies.get(key) == p) {
                globalProxies.remove(key);
            }
        }
    }

    public Proxy getProxy(String domain) {
        return getProxyForDomain(domain);
    }

    /**
     * Returns null rather than an empty array when the proxy serves no domain.
     */
    public String[] getDomainsForProxy(Proxy p) {
        Vector res = new Vector();
        Enumeration keys = proxyByDomain.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            if (proxyByDomain.get(key) == p) {
                res.addElement(key);
            }
        }

        if (res.size() == 0) {
            return null;
        }
        String[] domains = new String[res.size()];
        for (int i = 0; i < res.size(); i++) {
            String key = (String) res.elementAt(i);
            // Strips the protocol prefix from each key: five characters for keys starting with
            // "https", otherwise four, e.g. "httpexample.com" gives "example.com".
            if (key.startsWith("https")) {
                domains[i] = key.substring(5);
            } else {
                domains[i] = key.substring(4);
            }
        }
        return domains;
    }

    /**
     * Tries the exact key first, then drops leading labels one at a time. For example,
     * "a.b.example.com" with "http" tries "httpa.b.example.com", "httpb.example.com",
     * "httpexample.com" and "httpcom", returning the first hit, or null if none matches.
     */
    public Proxy getProxyForDomain(String domain, String protocol) {
        Proxy p = (Proxy)proxyByDomain.get(protocol + domain);
        if (p != null) {
            return p;
        }
        StringTokenizer stok = new StringTokenizer(domain, ".");
        Vector subs = new Vector();
        while (stok.hasMoreTokens()) {
            subs.addElement(stok.nextToken());
        }

        while (subs.size() > 0) {
            StringBuffer temp = new StringBuffer(protocol);
            for (int i = 0; i < subs.size(); i++) {
                temp.append((String)subs.elementAt(i));
                if (i + 1 < subs.size()) {
                    temp.append(".");
                }
            }

            p = (Proxy)proxyByDomain.get(temp.toString());
            if (p != null) {
                subs.removeAllElements();
                return p;
            }

            subs.removeElementAt(0);
        }

        return null;
    }

    public Proxy getProxyForDomain(String domain) {
        return getProxyForDomain(domain, "http");
    }

    public void setProxyForDomain(String domain, Proxy p) {
        proxyByDomain.put(p.getProtocol() + domain, p);
    }

    /**
     * Returns null when empty; a proxy serving several domains appears once per domain.
     */
    public Proxy[] getAllProxies() {
        int size = proxyByDomain.size();
        if (size == 0) {
            return null;
        }
        Proxy[] ret = new Proxy[size];

        Enumeration e = proxyByDomain.keys();
        for (int i = 0; i < size; i++) {
            ret[i] = (Proxy)proxyByDomain.get(e.nextElement());
        }
        return ret;
    }

    public String[] getAllProxyDomainsByProtocol(String protocol) {
        int size = proxyByDomain.size();
        if (size == 0) {
            return null;
        }

        Vector domains = new Vector();

        // keys are stored as protocol followed by domain
        Enumeration e = proxyByDomain.keys();
        for (int i = 0; i < size; i++) {
            String domain = (String)e.nextElement();
            // The extra test stops "http" from also matching keys that start with "https".
            if (domain.startsWith(protocol)
                    && !(protocol.equals("http") && domain.startsWith("https"))) {
                domains.addElement(domain.substring(protocol.length()));
            }
        }

        String[] d = new String[domains.size()];
        domains.copyInto(d);

        return d;
    }

    /**
     * Hands back the keys, each a protocol joined to a domain, not the Proxy objects.
     */
    public Enumeration elements() {
        if (proxyByDomain != null) {
            return proxyByDomain.keys();
        } else {
            return null;
        }
    }

    // No Proxy stuff

    public void setNoProxy(String newHost) {
        if (newHost == null) {
            return;
        }
        // A pattern containing '*' loses its first two characters, so "*.example.com" is stored as
        // the suffix "example.com"; anything else is taken as an exact host.
        if (newHost.indexOf("*") != -1) {
            String tmphost = newHost.substring(2);
            if (!noProxyDomains.contains(tmphost.toLowerCase())) {
                noProxyDomains.put(tmphost.toLowerCase(), tmphost.toLowerCase());
            }
        } else {
            if (!noProxyHosts.contains(newHost.toLowerCase())) {
                noProxyHosts.put(newHost.toLowerCase(), newHost.toLowerCase());
            }
        }
    }

    /**
     * Replaces the exact-host list only; the domain suffixes stay as they are.
     */
    public synchronized void setNoProxy(String[] newHosts) {
        noProxyHosts.clear();
        for (int i = 0; i < newHosts.length; i++) {
            noProxyHosts.put(newHosts[i].toLowerCase(), newHosts[i].toLowerCase());
        }
    }

    /**
     * Exact hosts come first, then the suffixes with "*." put back in front, so each entry can be
     * passed back to setNoProxy(String).
     */
    public String[] getNoProxy() {
        String[] noProxies = new String[noProxyHosts.size() + noProxyDomains.size()];
        Enumeration hosts = noProxyHosts.elements();
        Enumeration domains = noProxyDomains.elements();
        int n = 0;
        while (hosts.hasMoreElements()) {
            noProxies[n++] = (String)hosts.nextElement();
        }
        while (domains.hasMoreElements()) {
            String val = (String)domains.nextElement();

            noProxies[n++] = "*." + val;
        }
        return noProxies;
    }

    /**
     * Checks the host as an exact entry, then as a suffix, then each shorter suffix by dropping
     * leading labels. So "x.corp.example.com" is exempt when "corp.example.com" or "example.com"
     * is listed.
     */
    public boolean isNoProxy(String host) {
        // non match host or domain...

        if (noProxyHosts.get(host) != null) {
            return true;
        }

        // ok, now we go domains, backwards here...
        if (noProxyDomains.get(host) != null) {
            return true;
        }

        StringTokenizer stok = new StringTokenizer(host, ".");
        Vector subs = new Vector();
        while (stok.hasMoreTokens()) {
            subs.addElement(stok.nextToken());
        }

        while (subs.size() > 0) {
            StringBuffer temp = new StringBuffer();
            for (int i = 0; i < subs.size(); i++) {
                temp.append((String)subs.elementAt(i));
                if (i + 1 < subs.size()) {
                    temp.append(".");
                }
            }

            if (noProxyDomains.get(temp.toString()) != null) {
                subs.removeAllElements();
                return true;
            }
            subs.removeElementAt(0);
        }

        return false;
    }

    // write and read proxies to and from a stream

    public synchronized void writeProxies(final ObjectOutput oo) throws IOException {
        // readProxies reads the tables back in this same order.
        oo.writeObject(proxyByDomain);
        oo.writeObject(noProxyHosts);
        oo.writeObject(noProxyDomains);
        oo.writeObject(globalProxies);
    }

    /**
     * Any failure is swallowed. Tables read before the failure are already replaced and the rest
     * keep their old content. The proxy-use flag is not part of the stream.
     */
    public synchronized void readProxies(final ObjectInput oi) {
        try {
            proxyByDomain = (Hashtable)oi.readObject();
            noProxyHosts = (Hashtable)oi.readObject();
            noProxyDomains = (Hashtable)oi.readObject();
            globalProxies = (Hashtable)oi.readObject();
        } catch (final Exception e) {
        }
    }

    /**
     * Gives the same result as whatProxy(host, "http").
     */
    public Proxy whatProxy(String host) {
        if (useProxy && !isNoProxy(host)) {
            return whatProxy(host, "http");
        } else {
            return null;
        }
    }

    /**
     * A domain-specific proxy wins over the global one for the protocol. The result is null when
     * proxy use is off, the host is exempt, or neither proxy exists.
     */
    public Proxy whatProxy(String host, String protocol) {
        if (useProxy && !isNoProxy(host)) {
            Proxy p = getProxyForDomain(host, protocol);
            if (p == null) {
                p = (Proxy)globalProxies.get(protocol);
            }

            return p;
        } else {
            return null;
        }
    }

    /**
     * Parses the URL to get its host and protocol. A malformed URL or no matching proxy gives
     * null; otherwise the result is a one-element array.
     */
    public Proxy[] findProxy(String spec) {
        try {
            URL u = new URL(spec);
            Proxy p = whatProxy(u.getHost(), u.getProtocol());
            if(p == null) {
                return null;
            } else {
                return new Proxy[]{p};
            }
        } catch(MalformedURLException ex) {
            return null;
        }
    }
}

// eof
