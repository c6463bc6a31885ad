package ice.pilots.html4;

import ice.storm.StormBase;
import ice.util.alg.Session;
import ice.util.net.CookieSet;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * What the html4 pilots of one storm share: fonts, images, the user style sheet, the cookies of
 * documents whose loader brings none, and whether external files are loaded. It is kept as a
 * resource of the storm's session, so it goes when the storm is disposed.
 */
class StormData {
    FontCache fontCache = new FontCache();
    ImageCache imageCache = new ImageCache();
    /** Made by CSSManager.getUserStyle. */
    DStyleSheet userStyle;
    /** Made by DOM.getInstance. */
    DOM dom;
    private boolean loadSingleOnly;
    private CookieSet cookieSet;

    static StormData get(StormBase storm) {
        Session session = storm.getSession();
        synchronized (session) {
            StormData sdata = (StormData) session.getResource(storm);
            if (sdata == null) {
                sdata = new StormData();
                session.putResource(storm, sdata);
            }
            return sdata;
        }
    }

    boolean getLoadSingleOnly() {
        return loadSingleOnly;
    }

    void setLoadSingleOnly(boolean loadSingleOnly) {
        this.loadSingleOnly = loadSingleOnly;
    }

    /**
     * Cookies kept in memory for the length of the session, per host, one value per name.
     */
    synchronized CookieSet getCookieSet() {
        if (cookieSet == null) {
            cookieSet = new CookieSet() {
                private Hashtable hosts = new Hashtable();

                public synchronized void addCookie(String url, String cookie) {
                    int semi = cookie.indexOf(';');
                    String pair = (semi < 0 ? cookie : cookie.substring(0, semi)).trim();
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq).trim();
                    Hashtable cookies = (Hashtable) hosts.get(host(url));
                    if (cookies == null) {
                        cookies = new Hashtable();
                        hosts.put(host(url), cookies);
                    }
                    cookies.put(name, pair);
                }

                public synchronized String getCookieStr(String url) {
                    Hashtable cookies = (Hashtable) hosts.get(host(url));
                    if (cookies == null || cookies.isEmpty())
                        return null;
                    StringBuffer buf = new StringBuffer();
                    for (Enumeration e = cookies.elements(); e.hasMoreElements();) {
                        if (buf.length() > 0)
                            buf.append("; ");
                        buf.append(e.nextElement());
                    }
                    return buf.toString();
                }

                private String host(String url) {
                    try {
                        return new URL(url).getHost().toLowerCase();
                    } catch (MalformedURLException ex) {
                        return "";
                    }
                }
            };
        }
        return cookieSet;
    }
}
