package ice.net;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.alg.HashArray;
import ice.util.alg.IgnoreAsciiCaseComparator;
import ice.util.memory.MemoryManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds the settings and managers used for HTTP connections of one session.
 */

class HttpSession {
    // Constants
    final int VERSION_1_0 = 10;
    final int VERSION_1_1 = 11;
    /**
     * Encodes major*10 + minor, so 10 is 1.0 and 11 is 1.1.
     */
    int HTTPVersion = VERSION_1_1;
    DateFormat RFC1123Date;

    /**
     * Appears in PRODUCT_NAME and in the banner printed at class load.
     */
    public final static String VERSION = "v1_4_12";

    final static String PRODUCT_NAME = "ICEhttp/" + VERSION;
    static {
        // Printed once per class load: through Debug when tracing, otherwise to stdout unless
        // ice.browser.verbose is false.
        if (Debug.trace) {
            Debug.traceAsIs("ICEhttp " + VERSION);
        } else if (
            Defs.sysPropertyBoolean("ice.browser.verbose", true)) {
            System.out.println("ICEhttp " + VERSION);
            System.out.println("(c) Example Software Ltd.");
        }
    }
    boolean retryBrokenConnections = true;
    // timeout value for the Socket.setSoTimeout method, if 0 (the default)
    // use the timeout value of the operating system.
    int so_Timeout = 0;
    // enable/disable buffering of output (Nagle algorithm) when creating a
    // new socket.
    boolean enableNagle = true;
    // output debug information
    boolean verboseRequests = false;
    boolean verboseOutgoingRequests = false;
    boolean reportAll = false;
    boolean verboseHeaders = false;
    boolean debugMode = false;
    // default request properties, includes Accept and Accept-Encoding
    HashArray defaultRequestProperties = new HashArray();
    boolean followRedirects = true;
    boolean isPersistent = false;
    boolean alwaysRevalidate = false;
    // constants representing true and false, so we can have a third state,
    // undefined.
    final int RETRY_UNDEFINED = 0;
    final int RETRY_TRUE = 1;
    final int RETRY_FALSE = 2;
    final boolean CLOBBER_PERSISTENT = true;
    // AuthenticationManager and CacheManager references.
    AuthenticationManager authManager = null;
    CacheManager cacheMgr = null;
    ConnectionManager connectionMgr = new ConnectionManager(this);

    CookieManager cookieMgr = null;
    ProxyResolver proxyResolver = null;
    MemoryManager memoryManager = null;
    int instancesInUse = 0;
    /**
     * Enforced only when useLimits is set. A non-negative ice.net.limit replaces it.
     */
    int maxInstances = 4;
    int CLEAN_INTERVAL = 10000;
    boolean useLimits = false;
    Object instancesLock = new Object();
    Object cleanLock = new Object();
    Hashtable theConnections = new Hashtable();
    long lastCleanedAt = 0;
    int TIMEOUTVALUE = 15;
    int READBUFFERSIZE = 4096;
    boolean ieCookieExpiresForgive = false;

    private static HttpSession defaultSession = null;

    /**
     * Created lazily on the first call. Later calls return the same instance.
     */
    public static HttpSession getDefaultSession() {
        if (defaultSession == null)
            defaultSession = new HttpSession();
        return defaultSession;
    }

    public HttpSession() {
        // The US locale and GMT zone keep day and month names in English and the zone label GMT,
        // whatever the host defaults are.
        RFC1123Date =
            new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss z",
                new Locale("en", "US"));
        RFC1123Date.setTimeZone(TimeZone.getTimeZone("GMT"));

        String httpVersion =
            Defs.sysProperty("ice.net.httpVersion");
        // Only the exact strings "1.0" and "1.1" are honoured. Anything else keeps 1.1.
        if (httpVersion != null) {
            if (httpVersion.equals("1.0")) {
                HTTPVersion = VERSION_1_0;
            } else if (httpVersion.equals("1.1")) {
                HTTPVersion = VERSION_1_1;
            }
        }

        // see so_Timeout declaration
        so_Timeout =
            Defs.sysPropertyInt("ice.net.so_timeout", so_Timeout);

        isPersistent = Defs.sysPropertyBoolean("ice.net.persistent", true);
        // whether Nagle's algorithm is used for newly created sockets
        enableNagle = Defs.sysPropertyBoolean("ice.net.enablenagle", true);
        // verbose request debugging
        verboseRequests =
            Defs.sysPropertyBoolean("ice.net.debug.request", false);
        verboseOutgoingRequests =
            Defs.sysPropertyBoolean(
                "ice.net.debug.requestheaders",
                false);
        // verbose request debugging and run-time debugging (debugMode)
        reportAll =
            Defs.sysPropertyBoolean("ice.net.debug.all", false);
        // verbose header logging
        verboseHeaders =
            Defs.sysPropertyBoolean("ice.net.debug.responseheaders", false);
        // proxy debugging
        debugMode =
            Defs.sysPropertyBoolean("ice.net.debug.proxy") | reportAll;
        // toggle retry
        retryBrokenConnections =
            Defs.sysPropertyBoolean("ice.net.retry", true);
        // set up the comparator
        defaultRequestProperties.setComparator(
            IgnoreAsciiCaseComparator.instance);
        alwaysRevalidate =
            Defs.sysPropertyBoolean("ice.net.alwaysrevalidate");
        // default headers
        defaultRequestProperties.put("Accept", "*/*");
        defaultRequestProperties.put(
            "Accept-Encoding",
            "gzip");

        // set whether we want to enable persistent connections
        isPersistent =
            Defs.sysPropertyBoolean("ice.net.persistent", true);
        // max # allowed concurrent HTTP connections.
        // default to -1 if not set
        int maxInst = Defs.sysPropertyInt("ice.net.limit", -1);
        // -1 means unset. 0 is accepted and turns limiting on with no instances allowed.
        if (maxInst >= 0) {
            // turn on limiting
            useLimits = true;
            // set the new value
            maxInstances = maxInst;
        }

        // toggle retry
        retryBrokenConnections =
            Defs.sysPropertyBoolean("ice.net.retry", true);
        // seconds an idle pooled connection is kept when the server
        // names no keep-alive timeout
        TIMEOUTVALUE =
            Defs.sysPropertyInt("ice.net.timeout", TIMEOUTVALUE);

        // tolerate cookies whose expiry dates lie in the past
        ieCookieExpiresForgive =
            Defs.sysPropertyBoolean(
                "ice.net.forgiveoldcookies",
                false);
    }
}
