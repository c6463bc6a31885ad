/*
 * Acts as an HTTP client connection that writes its own request text and leaves transport to a
 * ConnectionManager. getInputStream drives a loop that runs once per request, covering cookies,
 * authentication, proxy authentication, cache validation, proxy failover, redirects, Refresh
 * headers, retries of 400 replies and switching among candidate URLs until a final reply arrives.
 * Static accessors read and write the managers of a shared default HttpSession, while each
 * instance copies its own session's managers in init and uses only those copies afterwards.
 * Request headers live in a HashArray that writeHTTPRequest serializes, and reply headers live in
 * two parallel Vectors keyed by lowercase name. Request properties must be set before connecting,
 * because the setters throw once connected.
 */
package ice.net;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.ParseDate;
import ice.util.alg.HashArray;
import ice.util.net.CookieSet;
import ice.util.security.BoxedCode;
import ice.util.security.ProxyException;
import ice.util.security.SecurityKit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * HTTP implementation of java.net.HttpURLConnection with support for
 * cookies, authentication, caching, proxies and redirects.
 * <br><br>
 * <code>
 * <pre>
 * Cookies can be set like this :
 * conn.addCookie("http://www.server.example/java/","USERID=javaman; path=/java/; domain=www.server.example");
 *
 * Authorization headers can be set like this :
 * conn.setRequestProperty("Authorization","authstring");
 * </pre>
 * </code>
 */
public class HttpURLConnection
     extends    java.net.HttpURLConnection
     implements CacheCallback, CookieSet
{
   /**
    * Session supplying the default headers, retry rule, socket options, HTTP version, persistence
    * and redirect flag; set by the constructor and read throughout.
    */
   private HttpSession session;

   /**
    * Holds the process-wide managers reached through the static getters and setters; unload clears
    * them.
    */
   private static HttpSession defaultSession =
      HttpSession.getDefaultSession();

   /**
    * Address actually dialled: the origin server when direct, the current proxy otherwise;
    * recomputed by init, setProxy, selectProxy and whenever a redirect or candidate switch changes
    * url.
    */
   protected String host;

   protected int port;

   /**
    * Set by getOutputStream and cleared when a 301, 302 or 303 redirect turns the request into a
    * GET.
    */
   protected boolean wasPosted=false;

   /**
    * In-memory request body; writeHTTPRequest sends it right after the headers and derives
    * Content-length from it.
    */
   private ByteArrayOutputStream outputBuffer;

   /** used for storing HTTP headers */
   private Vector headerValues=new Vector(), headerNames=new Vector();
 
   /** used for storing Request Properties */
   private HashArray requestProperties=new HashArray();

   /**
    * Proxy list for the current URL from the resolver, and the index of the entry in use; index -1
    * means no list and a direct connection.
    */
   protected Proxy currentProxy[] = null;
   protected int currentProxyIndex = -1;

   /**
    * Per-connection managers, copied from the session in init; all request handling goes through
    * these, not the globals.
    */
   protected AuthenticationManager instanceAuthenticationManager = null;
   protected CacheManager instanceCacheManager = null;
   protected CookieManager instanceCookieManager = null;
   protected ProxyResolver instanceProxyResolver = null;
   protected ConnectionManager instanceConnectionManager = null;

   /**
    * getErrorStream returns the response only when this flag, connected and responseIsError are
    * all true.
    */
   private boolean errorStreamEnabled;
   /**
    * Set by parseStatusLine for any 4xx or 5xx status; nothing here resets it.
    */
   private boolean responseIsError;
   private int httpMajor;
   private int httpMinor;
   /**
    * Transport obtained from the ConnectionManager in connect; its getInputStream supplies the
    * reply body.
    */
   private Connection connection;
   /**
    * Once obtained, getInputStream returns this same stream on later calls; disconnect nulls it so
    * the next call fetches again.
    */
   private InputStream responseStream;
   private boolean cacheUsed=false;
   /**
    * Set when a 400 is retried or a candidate URL is taken; the end of each getInputStream pass
    * turns it into another pass.
    */
   private boolean needToRetry=false;
   /**
    * Alternate URLs split out of a concatenated URL by fixUrl, tried in order when DNS lookup or
    * the reply fails; multipleUrls switches connect to that fallback path.
    */
   private Vector candidateUrls=null;
   private boolean multipleUrls=false;
   /**
    * True while the request carries a Proxy-Authorization header for the current proxy; cleared at
    * the start of the next pass and when a 200 confirms it.
    */
   private boolean bProxyAuthRequired=false;
   /**
    * Cache entry found by tryCache; a later 304 reply is answered from its data and headers.
    */
   CachedObject theCachedObject=null;
   /**
    * Error saved by getContentType or getHeaderField when their implicit fetch fails;
    * getInputStream throws it, and nothing here clears it.
    */
   private IOException pendingException=null;
   /**
    * Mark the synthetic "statusline" entry in the header vectors so that a later status line
    * overwrites it instead of adding a second one.
    */
   boolean hasHeader=false;
   int statuslineIndex=-1;

   /** 0 = use the session setting, 1 = retry, 2 = don't retry */
   private int retryMode=-1;


   /**
    * Nulls every global manager on the default session; connections already built keep the
    * references they copied in init, and a connection manager is still created lazily by
    * getInstanceConnectionManager.
    */
   public static void unload ()
   {
      defaultSession.cacheMgr = null;
      defaultSession.proxyResolver = null;
      defaultSession.cookieMgr = null;
      defaultSession.authManager = null;
      defaultSession.connectionMgr= null;
   }

   /** tell this instance whether or not to retry broken connections automatically.
    * Note, you can also set this behavior globally at the HttpSession level.
    *<br>
    * If you call this method then the value passed in will override the value
    * contained in the session object you are using.
    */
   public void setRetry(boolean retry)
   {
      if (retry)
         retryMode=session.RETRY_TRUE;
      else
         retryMode=session.RETRY_FALSE;
   }

   /** do we want to retry broken connections automatically or not.*/
   public boolean getRetry()
   {
      // Same rule as isRetry in getInputStream: an explicit setRetry wins, otherwise the session
      // decides.
      return retryMode==session.RETRY_UNDEFINED   ? session.retryBrokenConnections   :   retryMode==session.RETRY_TRUE;
   }

   /*================================================*/
   /*               AUTHENTICATION STUFF             */
   /*================================================*/

   /** returns the global AuthenticationManager
    */
   public static AuthenticationManager getAuthenticationManager()
   {
      // Alias of getGlobalAuthenticationManager, kept with the other static accessors.
      return getGlobalAuthenticationManager();
   }

   /** Get the global AuthenticationManager for this VM.
    */
   public static AuthenticationManager getGlobalAuthenticationManager()
   {
      return defaultSession.authManager;
   }

   /** sets the global AuthenticationManager
    */
   public static void setAuthenticationManager (AuthenticationManager authMgr)
   {
      setGlobalAuthenticationManager(authMgr);
   }

   /** Set the global AuthenticationManager for this VM.
    */
   public static void setGlobalAuthenticationManager (AuthenticationManager authMgr)
   {
      // init copies managers at construction, so this affects only connections on the default
      // session built afterwards.
      defaultSession.authManager = authMgr;
   }

   /** Get the AuthenticationManager for this specific client. 
    */
   public AuthenticationManager getInstanceAuthenticationManager()
   {
      return instanceAuthenticationManager;
   }

   /** Set the AuthenticationManager for this specific connection. 
    */
   public void setInstanceAuthenticationManager(AuthenticationManager authMgr)
   {
      instanceAuthenticationManager = authMgr;
   }

   /*================================================*/
   /*               CACHE STUFF                      */
   /*================================================*/

   /** returns the global CacheManager
    */
   public static CacheManager getCacheManager()
   {
      return getGlobalCacheManager();
   }
   
   /** sets the global CacheManager
    */
   public static void setCacheManager(CacheManager cacheMgr)
   {
      setGlobalCacheManager(cacheMgr);
   }

   /** Get the global CacheManager for this VM. 
    */
   public static CacheManager getGlobalCacheManager()
   {
      return defaultSession.cacheMgr;
   }

   /** Set the global CacheManager for this VM. 
    */
   public static void setGlobalCacheManager(CacheManager cacheMgr)
   {
      // As with the other global setters, existing connections keep the cache manager they copied
      // at construction.
      defaultSession.cacheMgr = cacheMgr;
   }


   /** Get the CacheManager for this specific client. 
    */
   public CacheManager getInstanceCacheManager()
   {
      return instanceCacheManager;
   }

   /** Set the CacheManager for this specific client. 
    */
   public void setInstanceCacheManager(CacheManager cacheMgr)
   {
      instanceCacheManager = cacheMgr;
   }

   /*================================================*/
   /*               COOKIE STUFF                     */
   /*================================================*/

   /** returns the global CookieManager
    */
   public static CookieManager getCookieManager () {
      return getGlobalCookieManager();
   }

   /** sets the global CookieManager
    */
   public static void setCookieManager (CookieManager cookieMgr) 
   {
      setGlobalCookieManager(cookieMgr);
   }


   /** static method for getting the Global CookieManager 
    */
   public static CookieManager getGlobalCookieManager ()
   {
      return defaultSession.cookieMgr;
   }

   /** static method for setting the Global CookieManager 
    */
   public static void setGlobalCookieManager (CookieManager cookieMgr)
   {
      // A null here leaves later default-session connections without cookie handling, so
      // getInputStream neither applies nor extracts cookies.
      defaultSession.cookieMgr = cookieMgr;
   }


   /** instance method for getting the instance CookieManager
    */
   public CookieManager getInstanceCookieManager ()
   {
      return instanceCookieManager;
   }

   /** instance method for setting the instance CookieManager 
    */
   public void setInstanceCookieManager (CookieManager cookieMgr)
   {
      instanceCookieManager = cookieMgr;
   }

   /**
    * Clears the global cookie manager by going through setCookieManager.
    */
   public static void removeCookieManager () {
      setCookieManager(null);
   }
   

   /*================================================*/
   /*               PROXY RESOLVER STUFF             */
   /*================================================*/

   public static ProxyManager getProxyManager ()
   {
      return getGlobalProxyManager();
   }

   public static void setProxyManager (ProxyManager mgr)
   {
      setGlobalProxyManager(mgr);
   }

   /** allow static method to access ProxyManager 
    */
   public static ProxyManager getGlobalProxyManager ()
   {
      // The resolver slot may hold a plain ProxyResolver set by setGlobalProxyResolver; that reads
      // as null here although init still uses it for lookups.
      if (defaultSession.proxyResolver==null)
         return null;

      return (defaultSession.proxyResolver instanceof ProxyManager)   ?   
         (ProxyManager) defaultSession.proxyResolver   :   null;
   }

   /** allow static method to access ProxyManager 
    */
   public static void setGlobalProxyManager (ProxyManager proxyResolver)
   {
      // Writes the same field as setGlobalProxyResolver; the two setters differ only in parameter
      // type.
      defaultSession.proxyResolver = proxyResolver;
   }

   /** allow static method to set the default global ProxyResolver 
    */
   public static void setGlobalProxyResolver (ProxyResolver proxyResolver)
   {
      defaultSession.proxyResolver = proxyResolver; 
   }

   /** allow static method to get the default global ProxyResolver 
    */
   public static ProxyResolver getGlobalProxyResolver ()
   {
      return defaultSession.proxyResolver;
   }

   /** allow instance method to return ProxyManager
    */
   public ProxyManager getInstanceProxyManager ()
   {
      // Returns null both when no resolver is set and when the resolver is not a ProxyManager.
      if (instanceProxyResolver==null)
         return null;

      return (instanceProxyResolver instanceof ProxyManager)   ?   
         (ProxyManager) instanceProxyResolver   :   null;

   }

   /** allow instance method to access ProxyManager
    */
   public void setInstanceProxyManager (ProxyManager proxyResolver)
   {
      // init has already resolved the initial proxy list, so the new resolver is used only by
      // later lookups on candidate switches and redirects.
      instanceProxyResolver = proxyResolver;
   }

   /*================================================*/
   /*               CONNECTION MANAGER STUFF             */
   /*================================================*/
   /** returns the global ConnectionManager
    */
   public static ConnectionManager getConnectionManager ()
   {
      return getGlobalConnectionManager();
   }
   
   /** sets the global ConnectionManager
    */
   public static void setConnectionManager (ConnectionManager connectionMgr)
   {
      setGlobalConnectionManager(connectionMgr);
   }

   /** allow static method to access ConnectionManager 
    */
   public static ConnectionManager getGlobalConnectionManager ()
   {
      return defaultSession.connectionMgr;
   }

   /** allow static method to access ConnectionManager 
    */
   public static void setGlobalConnectionManager (ConnectionManager connectionMgr)
   {
      defaultSession.connectionMgr = connectionMgr;
   }



   /** allow instance method to return ConnectionManager.
    * If none exists, creates one from this connection's session.
    */
   public ConnectionManager getInstanceConnectionManager ()
   {
      // Created lazily from this connection's session, so connect always has a manager even after
      // unload or a null global.
      if (instanceConnectionManager==null)
         instanceConnectionManager = new ConnectionManager(session);

      return instanceConnectionManager;
   }

   /** allow instance method to access ConnectionManager */
   public void setInstanceConnectionManager (ConnectionManager connectionMgr) {
      instanceConnectionManager = connectionMgr;
   }

   /*================================================*/
   /*               PROXY                            */
   /*================================================*/

   public boolean usingProxy ()
   {
      // Relies on currentProxy being non-null whenever the index is not -1; a direct entry counts
      // as not using a proxy.
      return currentProxyIndex==-1?false:!currentProxy[currentProxyIndex].isDirect();
   }

   /** set the Proxy for this connection.
    * If proxy is null, then a direct connection will be attempted.
    * If this connection is already connected then an IllegalAccessError will be thrown to preserve
    * the semantics of URLConnection. */
   public void setProxy (Proxy proxy) 
   {
      // Host and port are fixed by the time of connecting, so changing the proxy afterwards is
      // refused.
      if (connected)
         throw new IllegalAccessError("Already connected");

      // IF no initial proxy defined, set proxy to DIRECT
      if (proxy==null)
      {
         // A null proxy drops any proxy list and dials the origin server at its explicit or
         // default port.
         currentProxyIndex=-1;     // direct
         host = url.getHost ();

         port = url.getPort()<0?getDefaultPort():url.getPort ();
         return;
      }
      // IF initial proxy defined, set proxy
      if (currentProxyIndex==-1&&currentProxy==null)
         currentProxy = new Proxy[1];
      {
         currentProxy[0] = proxy;
         currentProxyIndex = 0;
         if (currentProxy[0]==null)
         {
            host = url.getHost();
            port = url.getPort()<0?getDefaultPort():
               url.getPort();
         }
         else
         {
            host=currentProxy[0].getHost();
            port=currentProxy[0].getPort();
         }
      }
   }

   /** get the Proxy being used for this connection */
   public Proxy getProxy ()
   {
      // Returns the first slot, not the entry at currentProxyIndex, so after failover it may
      // differ from the proxy in use.
      return currentProxy==null?null:currentProxy[0];
   }

   /** is this connection connected */
   public boolean isConnected ()
   {
      return connected;
   }

   /*================================================*/
   /*               THE INSTANCE                     */
   /*================================================*/

   public HttpURLConnection (URL u, HttpSession s)
   {
      // Uses the given session for managers, defaults and settings instead of the shared default
      // one.
      super(u);
      session=s;
      init(u);
   }

   /** uses the default HttpSession */
   public HttpURLConnection (URL u)
   {
      super(u);
      session=HttpSession.getDefaultSession();
      init(u);
   }

   /**
    * Copies the session's managers, fixes the URL, builds the request headers, then resolves the
    * proxy; the proxy lookup must follow fixUrl because it uses the corrected url.
    */
   private void init (URL u)
   {
      instanceAuthenticationManager = session.authManager;
      instanceCacheManager = session.cacheMgr;
      instanceConnectionManager = session.connectionMgr;
      instanceCookieManager = session.cookieMgr;
      instanceProxyResolver= session.proxyResolver;
      retryMode=session.RETRY_UNDEFINED;
      if (session.verboseRequests||session.reportAll)
         Debug.trace("Request for URL "+u);

      // get system property info for the http agent
      String httpAgent=Defs.sysProperty("ice.browser.http.agent");
      if (httpAgent==null)
         httpAgent=Defs.sysProperty("http.agent",HttpSession.PRODUCT_NAME);

      // Writes into the session's shared defaults, so every later connection on this session also
      // starts with this User-Agent.
      session.defaultRequestProperties.put("User-Agent", httpAgent);

      // May replace url and fill candidateUrls before anything else reads url.
      fixUrl(u);
      // Cloned so that per-connection header changes never reach the session defaults.
      requestProperties=(HashArray) session.defaultRequestProperties.clone();


      if (instanceProxyResolver!=null)
      {

         try
         {
            // Lookup errors are only logged, leaving currentProxy null and the connection direct.
            currentProxy= instanceProxyResolver.findProxy(url.toExternalForm());
            if (currentProxy!=null)
            {

               currentProxyIndex=0;
            }
         }
         catch (Exception e)
         {
            Debug.trace(e.toString());
            Debug.ex(e);
         }

      }

      // Chooses the origin server when there is no list or the first entry is direct, using 443 or
      // 80 when the URL has no port.
      if (currentProxy==null||currentProxy[currentProxyIndex].isDirect())
      {
         host = url.getHost();
         port= url.getPort()<0?getDefaultPort():url.getPort();
      }
      else
      {
         host=currentProxy[currentProxyIndex].getHost();
         port = currentProxy[currentProxyIndex].getPort();
      }
   }



   /** 
    * fixUrl will fix some very common URL mistakes that we see
    * on the web: "/./" and ".." path segments, and several URLs
    * concatenated into one, which become candidate URLs.
    */
   private void fixUrl (URL u)
   {
      // Each repair swallows its own failure and keeps the URL it had.
      String s = u.toString();
      if (s.indexOf("/./")!=-1)
      {
         int idx=s.indexOf("/./");
         String first=s.substring(0,idx), last=s.substring(idx+2);

         try
         {
            url = new URL(first+last);
            s= url.toString();
         }
         catch (Throwable t)
         {
         }
      }

      if (s.indexOf("..")!=-1)
      {
         try
         {
            String oldFile=u.getFile();
            // simplifyPath runs on the file of the URL as passed in; too many ".." segments make
            // it throw, which leaves url unchanged.
            String newFile = simplifyPath(u.getFile());

            if (newFile!= oldFile)
            {
               // Rebuilt from its parts, so any "#" fragment is dropped, since getFile excludes
               // it.
               URL newUrl=new URL(u.getProtocol(),
                  u.getHost(),
                  u.getPort(),
                  newFile);

               url = newUrl;

               s=newUrl.toString();
            }
         }catch (Throwable t) { }
      }



      int idx=s.lastIndexOf("http://");
      int query = s.indexOf("?");

      if (idx>0 && query == -1)
      {
         multipleUrls=true;

         if (candidateUrls == null)
            candidateUrls = new Vector(); else
               candidateUrls.removeAllElements();
         int laststart=0, start=0;int i=0;
         while (start!= -1)
         {
            start=s.indexOf("http://",laststart+1);

            if (start!=-1)
            {
               try
               {
                  URL aURL = null;
                  if (laststart!=start)
                  {
                     aURL = resolveUrl(new URL(s.substring(laststart,start)));
                     candidateUrls.addElement(aURL);
                  }
               }catch (Throwable t)
               {
               }
               laststart=start;
               i++;
            }
         }

         try
         {
            URL aURL= null;
            aURL = new URL(s.substring(laststart,s.length()));

            candidateUrls.addElement(aURL);

            aURL = new URL(s);
            candidateUrls.addElement(aURL);            
         }catch (Throwable t)
         {
         }

         // The whole string is tried first and removed from the list, leaving the pieces as
         // fallbacks in order of appearance.
         url = (URL) candidateUrls.elementAt(candidateUrls.size()-1);
         candidateUrls.removeElementAt(candidateUrls.size()-1);

      }
      else
      {
         url = resolveUrl(url);
      }
   }

   private URL resolveUrl (URL aURL)
   {      
      // Returns its argument unchanged.
      return aURL;
   }

   /**
    * Reading the content type forces the request; a failure is saved in pendingException for the
    * next getInputStream, and null is returned.
    */
   public String getContentType()
   {
      try
      {
         if (!connected)
            this.getInputStream();
      }
      catch (IOException e) {
         pendingException = e;
         return null;
      }

      // Looked up in lowercase because parseHeaderLine lowercases every name.
      int x=headerNames.indexOf("content-type");

      if (x==-1)
         return null;
      else
         return (String) headerValues.elementAt(x);
   }

   /*================================================*/
   /*               CONNECT WE WILL                  */
   /*================================================*/
   private static Object doPrivileged (BoxedCode vr) 
      throws IOException
   {
      // BoxedCode bodies wrap an IOException in ProxyException; this unwraps it so callers see the
      // original IOException.
      try {
         return SecurityKit.doPrivileged(vr);
      } catch (ProxyException e) {
         throw (IOException)e.getTarget();
      }
   }

   /** connect to the server 
    */
   public void connect () throws IOException
   {
      if (connected)
         return;

      // The permission check uses the URL's host and port, not the proxy being dialled, and
      // getPort may be -1 here.
      SecurityManager s = System.getSecurityManager ();
      if (s!=null)
         s.checkConnect (url.getHost (), url.getPort ());

      boolean morelookups=true;
      InetAddress address=null;
      // For concatenated URLs, an unknown host moves to the next candidate and looks up again;
      // when none are left the lookup error propagates.
      if (multipleUrls)
      {

         while (morelookups)
         {
            try
            {
               address = getInstanceConnectionManager().getByName(host);
               morelookups=false;
            }
            catch (UnknownHostException e)
            {
               if (Debug.ex)
                  Debug.ex(e);
               if (candidateUrls!=null&&candidateUrls.size()>0)
               {
                  url = (URL) candidateUrls.elementAt(0);
                  host = url.getHost();

                  candidateUrls.removeElementAt(0);                    
               }
               else
                  throw e;
            }
         }

         connection = getInstanceConnectionManager().getConnection (this, url,address, port);
         // set once connected, so a connect that failed is tried again
         connected = true;
         return;
      }

      // For a single URL the lookup runs privileged only when a proxy is in use.
      ConnectionManager cm = getInstanceConnectionManager ();
      InetAddress ain;
      if (!usingProxy())  {
         ain = cm.getByName(host);
      } 
      else 
      {
         // the proxy host lookup runs privileged
         ain = (InetAddress)doPrivileged(new BoxedCode () {
            public Object run () 
            { 
               try { return cm.getByName(host); } 
               catch (IOException e) { throw new ProxyException(e); }
            }
         });
      }
      connection = cm.getConnection (this, url, ain, port);
      // Set only after getConnection returns, so a connect that threw is attempted again on the
      // next call.
      connected = true;
   }

   /** create a socket for this URL contact. May have security
    * issues if connection requires a proxy. 
    */
   protected Socket createSocket (InetAddress address, int port)
      throws IOException
   {
      // Extension point that by default delegates to internal_createSocket.
      return internal_createSocket(address, port);
   }

   protected Socket internal_createSocket (final InetAddress ip,
      final int port) 
         throws IOException 
   {
      // Only the privileged socket to a proxy gets the session's read timeout and Nagle setting
      // here; a direct socket is returned as the ConnectionManager made it.
      if (!usingProxy()) {
         return   getInstanceConnectionManager().createSocket(ip,port);
      } 
      // the socket to the proxy is created privileged
      Socket sock = (Socket)doPrivileged(new BoxedCode() {
         public Object run() { 
            try { 
               return   getInstanceConnectionManager().createSocket(ip,port);
            } catch (IOException e) {
               throw new ProxyException(e);
            }
         }
      });
      sock.setSoTimeout(session.so_Timeout);
      sock.setTcpNoDelay(!session.enableNagle);
      return sock;
   }

   protected int getDefaultPort () 
   {
      // Standard default ports: 443 for https, 80 for anything else.
      if (url.getProtocol().equals("https")) 
         return 443;
      else 
         return 80;      
   }

   /** Disconnect from the server
    */
   public void disconnect()
   {
      // Closes the transport, then the response stream; if either close throws, the error is only
      // logged and connected keeps its old value.
      try
      {
         if (connection!=null)
            connection.disconnect();

         if (responseStream!=null)
         {
            responseStream.close();
            responseStream=null;
         }
         connected=false;
      }
      catch (IOException e)
      {
         if (Debug.ex) Debug.ex(e);
      }
   }

   /** get the InputStream with which one reads from a URLConnection */
   public InputStream getInputStream () throws IOException
   {
      // A saved error from an earlier implicit fetch is thrown on every later call.
      if (pendingException!=null)
      {
         throw pendingException;
      }

      AuthenticationManager authMgr;
      Authentication auth = null;

      // These counters span all passes of the loop: redirectCount caps redirects at 10 and
      // badRequestRetries caps 400 retries at 5.
      int redirectCount=0, badRequestRetries=0;
      boolean finished=false;

      /* if we already have a stream, don't bother regetting */
      if (responseStream!=null)
         return responseStream;
      // The exception message names the call that allows reading.
      if (!doInput)
         throw new ProtocolException ("Cannot read from URLConnection if doInput=false (call setDoInput(true))");

      // Each pass applies cookies and credentials, tries the cache, connects with proxy failover,
      // reads one reply and then decides whether another pass is needed.
      do
      {

         CookieManager mgr;
         if ((mgr=getInstanceCookieManager())!=null)
         {
            try
            {
               // Cookie errors are ignored so a bad cookie never blocks the request.
               mgr.applyAllCookies (url, this);
            }
            catch (Throwable t)
            {
            }
         }

         if ((authMgr=getInstanceAuthenticationManager ())!=null)
         {
            // Credentials are requested only when none are held; auth is cleared on a cross-host
            // redirect and replaced after a 401 or 407.
            if (auth==null)
            {

               auth=authMgr.applyAuthentication(url,this);

               if (auth!=null&&auth.giveUp())
               {
               }
            }
            if (auth!=null)
            {

               // Disconnecting first is needed because setRequestProperty throws once connected.
               if (connected)
                  disconnect();
               setRequestProperty("Authorization", auth.getAuthString());
            }
         }

         Authentication pa=null;
         // proxy credentials of an earlier pass go only to their own proxy
         if (bProxyAuthRequired)
         {
            bProxyAuthRequired=false;
            requestProperties.remove("Proxy-Authorization");
         }

         // Proxy credentials are sent only to a real proxy entry that holds an Authentication.
         if (currentProxy!=null&&currentProxy[currentProxyIndex]!=null&&(!currentProxy[currentProxyIndex].isDirect())&&((pa=currentProxy[currentProxyIndex].getProxyAuthentication())!=null))
         {
            if (connected)
               disconnect();

            setRequestProperty("Proxy-Authorization", pa.getAuthString());
            bProxyAuthRequired=true;
         }

         // Only non-POST requests use the cache; a fresh hit returns at once with connected set
         // and no network traffic, and a stale hit adds validator headers to this request.
         if (!"POST".equalsIgnoreCase(method))
         {
            responseStream = tryCache();

            if (responseStream!=null)
            {
               connected=true;

               return responseStream;
            }
         }

         boolean connectSucceeded=false;

         // selectProxy runs before each attempt so that entries marked bad are skipped; a success
         // marks the proxy good.
         while (!connectSucceeded)
         {

            try
            {
               selectProxy();
               this.connect();

               connectSucceeded=true;

               if (currentProxyIndex!=-1&&!currentProxy[currentProxyIndex].isDirect())
               {
                  currentProxy[currentProxyIndex].setStatus(Proxy.STATUS_KNOWN_GOOD);
               }

            }
            catch (IOException iox)
            {
               // With list [P1, DIRECT]: P1 fails and is marked bad, selectProxy moves to DIRECT;
               // if that fails too it is the last entry and UnknownHostException for the URL host
               // is thrown.
               connected=false;
               if (currentProxyIndex!=-1)
               {
                  if (!currentProxy[currentProxyIndex].isDirect())
                     currentProxy[currentProxyIndex].setStatus(Proxy.STATUS_KNOWN_BAD);

                  if (currentProxyIndex+1==currentProxy.length)
                     throw new UnknownHostException(url.getHost());
                  // a direct entry has no status to mark, so the next entry is tried
                  if (currentProxy[currentProxyIndex].isDirect())
                     currentProxyIndex++;
               }
               // Without a proxy list a connect failure propagates unchanged.
               if (currentProxy==null||currentProxyIndex==-1)
               {
                  throw iox;
               }
            }
            catch (Throwable t)
            {
               Debug.ex(t);
               // another turn would meet the same error
               throw t;
            }
         }

         // The status and header checks below read responseCode and the header vectors after this
         // call.
         if (connection!=null)
            responseStream = connection.getInputStream(this);

         // A 304 to a conditional request is answered from the cache entry, and the network stream
         // is closed.
         if (this.responseCode==304&&theCachedObject!=null)
         {
            responseStream.close();
            return responseStream=useCachedResponse();
         }

         if (responseCode==403)
         {
            throw new ForbiddenException("Server refuses to serve document");
         }

         // A 404 throws unless its content-type is text/html, so an HTML error page is still
         // returned to the caller.
         if (responseCode==404)
         {
            int x=headerNames.indexOf("content-type");

            if (x==-1)
               throw new URLNotFoundException ("Document not found on server");
            else
               if (!"text/html".equalsIgnoreCase((String)headerValues.elementAt(x)))
                  throw new URLNotFoundException ("Document not found on server");
         }

         // Hundreds digit of the status, used to accept any 3xx as a non-failure below.
         int reply_type=(responseCode/100);
         // Any reply other than 200, 3xx or 400 moves to the next candidate URL: its proxy is
         // resolved again, old headers are cleared and the connection is closed.
         if (multipleUrls&&!(responseCode==200||reply_type==3||responseCode==400)&&candidateUrls.size()>0)
         {
            // try the next candidate URL
            url = (URL) candidateUrls.elementAt(0);
            candidateUrls.removeElementAt(0);      
            headerNames.removeAllElements();
            headerValues.removeAllElements();      

            if (instanceProxyResolver!=null)
            {

               try
               {
                  currentProxy= instanceProxyResolver.findProxy(url.toExternalForm());
                  if (currentProxy!=null)
                  {

                     currentProxyIndex=0;
                  }
                  else
                     currentProxyIndex=-1;    // no proxy for this URL: direct
               }
               catch (Exception e)
               {
                  Debug.trace(e.toString());
               }
            }

            if (currentProxyIndex==-1)
            {
               host = url.getHost();
               port= url.getPort()<0?getDefaultPort():url.getPort();
            }
            else
            {
               host=currentProxy[currentProxyIndex].getHost();
               port = currentProxy[currentProxyIndex].getPort();
            }
            if (port==-1)
               port=80;

            disconnect();
            // goes round again for the next candidate
            needToRetry=true;
         }

         // A 200 through a proxy confirms the proxy credentials that were sent.
         if (responseCode==200&&bProxyAuthRequired)
         {
            bProxyAuthRequired=false;
            pa.setConfirmed(true);
         }

         if ((mgr=getInstanceCookieManager())!=null)
         {
            // Cookies are taken from every reply, including redirects and errors, before the next
            // pass reapplies them.
            mgr.extractAllCookies(url,this);
         }

         // Local copy, so the Refresh handling can treat the reply as a 301 without changing the
         // reported responseCode.
         int responseCode = this.responseCode;

         boolean  isRetry	= retryMode==session.RETRY_UNDEFINED?session.retryBrokenConnections:retryMode==session.RETRY_TRUE;

         if (responseCode==400)
         {
            // Retries a 400 up to 5 times when retrying is enabled, so at most 6 requests are made
            // in total.
            if (badRequestRetries<5 && isRetry)
            {
               needToRetry = true;

               badRequestRetries++;
               headerNames.removeAllElements();
               headerValues.removeAllElements();

               disconnect();
            }
         }

         // the Refresh header is a common way to make browsers
         // do client side redirects on page loads.
         String refreshHeader  =	connected?getHeaderField("refresh"):null;
         // The fetch guard keeps getHeaderField from starting a new request after a disconnect,
         // such as the one from a 400 retry. Only headers containing "url" or "URL" are
         // considered.
         if (refreshHeader!=null)
         {
            if ((refreshHeader.indexOf("url")!=-1)||(refreshHeader.indexOf("URL")!=-1))
            {
               boolean bRedirectToZero=true;

               try
               {
                  // The delay is the number before the ';'. When it is 0 or unreadable, the text
                  // after the first '=' becomes the Location.
                  if (Integer.parseInt(refreshHeader.replaceFirst("^\\s*(\\d+).*$","$1"))>0)
                     bRedirectToZero=false;
               }
               catch (NumberFormatException nfe)
               {
               }
               // For "0; url=/next" the delay parses as 0, so the reply is handled as a 301 and
               // "Location:/next" is added; "5; url=/next" is ignored.
               if (!bRedirectToZero)
                  refreshHeader=null;
               else
               {
                  // treat it as a redirect to the URL after the '='
                  responseCode = 301;
                  String realHeader=refreshHeader.substring(refreshHeader.indexOf('=')+1);

                  // Appended after the existing headers; since lookup takes the first match, a
                  // real Location header already present wins.
                  parseHeaderLine("Location:"+realHeader);
               }
            }
         }

         // 300 to 305 are followed, except 304, which was already answered from the cache above.
         // redirectCount caps the chain at 10 redirects; after that the last response is
         // returned.
         if (responseCode >= 300 && responseCode <= 305 && responseCode != 304) 
         {
            // Uses the session-wide flag, not the per-instance instanceFollowRedirects of the base
            // class.
            if (session.followRedirects) 
            {
               String loc = getHeaderField("Location");
               if (loc != null && redirectCount < 10) 
               {
                  try 
                  {
                     // from keeps the old URL for the host comparison below; the Location is
                     // resolved against the current URL after spaces become %20.
                     URL from=url;
                     try {
                        if (loc.indexOf(" ")!=-1)
                        {
                           loc=encodeSpaces(loc);
                        }
                        url = new URL(getURL(),loc);
                     }
                     catch (MalformedURLException ml) {

                        // resolve against the directory of the current URL without its query
                        try {
                           // Fallback used only when the current URL has a query: the query and
                           // last path segment are cut and the Location appended; without a '?'
                           // the substring throws and the original error is rethrown.
                           String fullurlstring = url.toString();
                           int mid = fullurlstring.indexOf("?");
                           fullurlstring = fullurlstring.substring(0,mid);
                           mid = fullurlstring.lastIndexOf("/");
                           fullurlstring = fullurlstring.substring(0,mid+1)+loc;
                           url = new URL(fullurlstring);
                        }
                        catch (Exception ex) {
                           throw ml;
                        }
                     }

                     // credentials given for one host are not sent to another
                     if (!url.getHost().equalsIgnoreCase(from.getHost())||url.getPort()!=from.getPort())
                     {
                        auth=null;
                        requestProperties.remove("Authorization");
                     }

                     // The redirect target may need a different proxy, so the list is resolved
                     // again and the index reset.
                     if (instanceProxyResolver!=null)
                     {

                        try
                        {
                           currentProxy= instanceProxyResolver.findProxy(url.toExternalForm());
                           if (currentProxy!=null)
                           {

                              currentProxyIndex=0;
                           }
                           else
                              currentProxyIndex=-1;    // no proxy for this URL: direct
                        }
                        catch (Exception e)
                        {
                           Debug.trace(e.toString());
                        }
                     }

                     if (currentProxyIndex==-1)
                     {
                        host = url.getHost();
                        port= url.getPort()<0?getDefaultPort():url.getPort();
                        // getDefaultPort is overridable; a port-less http target is sent to 80
                        // even when it returns 443.
                        if (url.getPort()==-1&&"http".equals(url.getProtocol())&&port==443)
                           port=80;
                     }
                     else
                     {

                        host=currentProxy[currentProxyIndex].getHost();
                        port = currentProxy[currentProxyIndex].getPort();
                     }
                     if (port==-1)
                        port=80;

                     // Old reply headers are cleared so they don't mix with the next reply, and
                     // the connection is closed so request properties can change.
                     headerNames.removeAllElements();
                     headerValues.removeAllElements();
                     disconnect();

                     // these redirects are followed with a GET without the posted data
                     if ((responseCode == 301 | responseCode==302) || responseCode == 303) 
                     {
                        // These redirects drop the body and its headers under each spelling in
                        // use, plus the Cookie header, which the cookie manager applies again on
                        // the next pass.
                        outputBuffer = null;
                        wasPosted=false;
                        method = "GET";
                        requestProperties.remove("content-length");
                        requestProperties.remove("Content-Length");
                        requestProperties.remove("Content-length");
                        requestProperties.remove("content-type");
                        requestProperties.remove("Content-Type");
                        requestProperties.remove("Content-type");
                        requestProperties.remove("Cookie");
                        requestProperties.remove("cookie");
                     }

                     redirectCount++;
                  } 
                  catch (MalformedURLException e) 
                  {
                     // An unusable Location ends the loop and returns the redirect reply itself.
                     finished = true;
                  }
               } 
               else 
               {
                  finished = true;
               }
            } 
            else 
            {
               finished = true;
            }
         } 
         else 
            finished = true;

         // On 401 or 407 the rejected credentials are discarded and new ones are taken from the
         // challenge; a 407 from a real proxy attaches them to that proxy for the next pass.
         if (responseCode == 401 || responseCode == 407) 
         {
            authMgr = getInstanceAuthenticationManager ();
            if (authMgr != null) 
            {
               authMgr.removeBadAuthentication(auth);
               auth = authMgr.extractAuthentication(url,this);

               if (responseCode == 407 && auth != null && currentProxyIndex != -1 && !currentProxy[currentProxyIndex].isDirect())
               {
                  currentProxy[currentProxyIndex].setProxyAuthentication(auth);
                  auth.setConfirmed(false);
               }

               // without a challenge there is nothing to answer: the reply stands
               if (auth != null && !auth.giveUp())
               {
                  headerNames.removeAllElements();
                  headerValues.removeAllElements();
                  // Resetting hasHeader makes the next status line add a fresh statusline entry.
                  hasHeader=false;
                  disconnect();
                  finished = false;
               }
               else 
               {
                  // With no usable credentials the loop stops and this reply is returned.
                  finished = true;
                  authMgr.removeAuthentication (auth);
               }
            }
         }
         else 
         {
            // Any reply other than 401 or 407 acknowledges credentials that were sent.
            if (auth!=null)          // Authentication succeeded. so acknowledge in AuthMgr
               authMgr.acknowledgeAuthentication (auth);
         }

         // A 400 dropped above for a retry, or a switch to the next candidate URL, goes round again.
         if (needToRetry)
         {
            needToRetry=false;
            finished=false;
         }

         // A 200 always ends the loop, even if authentication handling asked for another pass.
         if (responseCode==200)
            finished=true;

      } 
      while (!finished);

      // May be null if no connection was made, for example after a fresh cache hit's state was
      // lost.
      return responseStream;
   }


   /**
    * A fresh entry replays its stored headers and body as a 200 OK; a stale one adds If-None-Match
    * from its ETag, or If-Modified-Since from its Last-modified header otherwise.
    */
   private InputStream tryCache()
   {
      CacheManager mgr;
      if ((mgr = getInstanceCacheManager())!=null)
      {
         theCachedObject = mgr.getCachedObject(url,this);

         if (theCachedObject != null)
         {
            if (theCachedObject.isFresh())
            {
               // cached object is fresh
               // stop and return
               ByteArrayInputStream input = new ByteArrayInputStream(theCachedObject.data);
               int i = 0;
               for(i=0; i<theCachedObject.headerKeys.length; i++)
               {
                  parseHeaderLine(theCachedObject.headerKeys[i] + ":" + theCachedObject.headers[i]);
               }
               responseCode = 200;
               responseMessage = "OK";
               return input;
            }
            String tagString = theCachedObject.findHeader("etag");

            if (tagString!=null)
            {
               requestProperties.put("If-None-Match", tagString);
            }
            else 
            {
               String dateString = theCachedObject.findHeader("Last-modified");
               if (dateString==null)
                  dateString = "";
               requestProperties.put("If-Modified-Since", dateString);
            }
         }
      }
      return null;
   }

   /**
    * Refreshes the entry's received time and, when the 304 carries Last-Modified, its modification
    * time, then replays the stored headers after the 304 reply's own headers.
    */
   private InputStream useCachedResponse()
   {
      theCachedObject.setRecieved(System.currentTimeMillis());
      // connected is already true here, so getHeaderField reads the 304 headers without fetching
      // again.
      Date lastModified=ParseDate.parseDate(getHeaderField("Last-Modified"));
      if (lastModified!=null)
         theCachedObject.setLastModified(lastModified.getTime());
      ByteArrayInputStream input = new ByteArrayInputStream(theCachedObject.data);
      for (int j =0; j<theCachedObject.headerKeys.length; j++)
      {
         parseHeaderLine(theCachedObject.headerKeys[j] + ":" + theCachedObject.headers[j]);
      }
      responseCode = 200;
      responseMessage = "OK";
      return input;
   }


   /** get the OutputStream with which one writes to a URLConnection */
   public OutputStream getOutputStream () throws IOException
   {
      // Switches the method to POST and connects, but the body is only buffered in memory;
      // writeHTTPRequest sends it together with the headers.
      if (!doOutput)
         throw new ProtocolException("cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
      this.method="POST";
      if (responseStream!=null)
         throw new ProtocolException("Cannot write output after reading input.");

      connect ();
      if (outputBuffer==null)
      {
         outputBuffer = new ByteArrayOutputStream();
      }

      wasPosted=true;

      return outputBuffer;
   }

   /** get the error stream */
   public InputStream getErrorStream () 
   {
      // Returns the same stream getInputStream returned, only under the three conditions on the
      // flags.
      if (errorStreamEnabled&&connected&&responseIsError)
         return responseStream;
      else 
         return null;
   }

   /** set a regular request property
    * @throws IllegalAccessError if already connected
    */
   public void setRequestProperty(String header, String value)
   {
      // This rule is why getInputStream disconnects before adding Authorization or
      // Proxy-Authorization.
      if (connected)
         throw new IllegalAccessError("Already connected");

      requestProperties.put(header, value);
   }

   public void setRequestProperty(String headerName, Date aDate)
   {
      if (connected)
         throw new IllegalAccessError("Already connected");

      // The date is formatted with the session's RFC 1123 formatter.
      requestProperties.put(headerName,session.RFC1123Date.format(aDate));
   }

   public String getRequestProperty(String header) {
      return (String)requestProperties.get(header);
   }

   /**
    * Affects only connections built afterwards, because init clones the defaults at construction.
    */
   public static void setDefaultRequestProperty(String header, String value) 
   {
      defaultSession.defaultRequestProperties.put(header, value);
   }

   public static String getDefaultRequestProperty(String header) {
      return (String)defaultSession.defaultRequestProperties.get(header);
   }

   /** set the If-modified-since date
    * @throws IllegalAccessError if already connected
    */
   public void setIfModifiedSince(long timeStamp)
   {
      if (connected)
         throw new IllegalAccessError("Already connected");

      // Keeps the base-class field and also sends the matching header.
      ifModifiedSince=timeStamp;
      setRequestProperty("if-modified-since",session.RFC1123Date.format(new Date(ifModifiedSince)));
   }

   /** get the response code associated with this connection
    */
   public int getResponseCode () throws IOException {
      // Forces the request if needed so that responseCode reflects a real reply.
      if (!connected) 
         connect ();
      if (responseStream == null) 
         getInputStream ();
      return responseCode;
   }

   /** get the Header field associated with a key */
   public String getHeaderField (String key) 
   {
      if (!connected) 
      {
         // Headers need a response, so this fetches one first. An error is kept for
         // getInputStream, as in getContentType; the header is then absent.
         try { getInputStream(); } catch (IOException io) { pendingException = io; }
      }
      // Names are stored in lowercase; with duplicate names the first stored value is returned.
      int x=headerNames.indexOf(key.toLowerCase());

      if (x> -1)
         return (String)headerValues.elementAt(x);
      else
         return null;
   }

   /**
    * The count and index lookups include the synthetic "statusline" entry; only indices past the
    * end return null.
    */
   public int getHeaderCount()
   {
      return headerNames.size();
   }

   public String getHeaderField (int idx)
   {
      return idx>=headerValues.size()?null:(String)headerValues.elementAt(idx);
   }

   public String getHeaderFieldKey (int idx)
   {
      return idx>=headerNames.size()?null:(String)headerNames.elementAt(idx);
   }

   /**
    * Same permission check as the base class; changes only the default session, which the redirect
    * handling of its connections reads on each redirect.
    */
   public static void setFollowRedirects(boolean followRedirects) {
      SecurityManager sm = System.getSecurityManager ();
      if (sm!=null)
         sm.checkSetFactory();
      defaultSession.followRedirects = followRedirects;
   }

   public static boolean getFollowRedirects() {
      return defaultSession.followRedirects;
   }

   /** write the HTTP request header information */
   void writeHTTPRequest (OutputStream o) throws IOException
   {
      // A proxy that tunnels, or any https request through a proxy, uses the origin-form request
      // line.
      boolean useTunnel=false;
      if (currentProxyIndex!=-1&&!currentProxy[currentProxyIndex].isDirect())
      {
         useTunnel=currentProxy[currentProxyIndex].isTunneling();
         if (url.getProtocol().equals ("https"))
            useTunnel=true;
      }

      // PROTOCOL PHASE
      StringBuffer request=new StringBuffer();
      if (currentProxyIndex!=-1&&!currentProxy[currentProxyIndex].isDirect()&&!useTunnel)
      {
         String out=url.toExternalForm();
         int hostidx=out.indexOf ("://");
         if (hostidx>-1)
         {
            hostidx+=3;
            if (out.indexOf ("/",hostidx)==-1)
               out=out+"/";
         }
         if (out.indexOf(" ")!=-1)
         {
            out=encodeSpaces(out);
         }
         if (session.HTTPVersion==session.VERSION_1_0)
            request.append (method+" "+out+" HTTP/1.0\r\n");
         else
            request.append (method+" "+out+" HTTP/1.1\r\n");
      }
      else
      {
         // An empty path becomes "/", and url is updated to match.
         String out=url.getFile ();
         if ("".equals(out))
         {
            out="/";
            try {
               url=new URL(url,out);
            }
            catch (MalformedURLException ml) { }
         }
         else
            if (out.indexOf(" ")!=-1)
            {
               out=encodeSpaces(out);
            }

         // Origin-form https requests always declare HTTP/1.0.
         if (session.HTTPVersion == session.VERSION_1_0 || url.getProtocol().equals ("https"))
            request.append (method+" "+out+" HTTP/1.0\r\n");
         else
            request.append (method+" "+out+" HTTP/1.1\r\n");
      }

      // HEADER DESCRIPTIVE INFORMATION PHASE
      if (url.getPort() != 80 && url.getPort() >= 0)
         request.append ("Host: "+url.getHost()+":"+(url.getPort()<0?getDefaultPort():url.getPort()) + "\r\n");
      else
         request.append ("Host: "+url.getHost()+"\r\n");

      // HEADERS PHASE;
      //
      byte postBuffer[] = null;
      // A buffered body sets Content-length and, when no content-type was given under either
      // spelling, a type guessed from the body's leading bytes.
      if (outputBuffer!=null)
      {
         postBuffer = outputBuffer.toByteArray();

         requestProperties.put("Content-length",""+(postBuffer.length));
         if (requestProperties.get("content-type")==null&&requestProperties.get("Content-type")==null)
         {
            String contenttype = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(postBuffer));
            if (contenttype!=null)
            {
               requestProperties.put("Content-type",contenttype);
            }
         }
      }

      // Close for non-persistent HTTP/1.1 and for all https; otherwise, when persistent,
      // Keep-Alive goes in Proxy-Connection through a proxy and in Connection when direct.
      if (session.HTTPVersion != session.VERSION_1_0 && !session.isPersistent)
         requestProperties.put("Connection","Close");
      if (url.getProtocol().equals ("https"))
         requestProperties.put("Connection","Close");
      if (session.isPersistent&&!url.getProtocol().equals("https"))
      {
         if (currentProxyIndex!=-1 && !currentProxy[currentProxyIndex].isDirect())
            requestProperties.put("Proxy-Connection","Keep-Alive");
         else
            requestProperties.put("Connection","Keep-Alive");
      }

      // Keys and values are paired by position, so both arrays must come from the HashArray in the
      // same order.
      Object keys[] = new Object[requestProperties.size()];

      requestProperties.getObjectKeys(keys,0);

      Object values[]=requestProperties.getValues();

      String key, val;

      for(int i=0;i<keys.length;i++)
      {
         key=(String) keys[i];
         val=(String) values[i];
         request.append (key+": "+val+"\r\n");
      }

      // USER DATA PHASE
      request.append ("\r\n");

      // Traces the request text with credentials and cookies masked.
      if (session.verboseOutgoingRequests||session.reportAll)
      {
         String output=new String(request.toString().getBytes());
         // keep credentials and cookies out of the trace
         output=output.replaceAll("(?im)^((?:proxy-)?authorization|cookie):.*$","$1: ***");

         Debug.trace("request is :\n"+output);
      }

      byte[] outByte = null;

      outByte=request.toString().getBytes();

      // Headers and body are joined into one array so the request goes out in a single write.
      if (outputBuffer!=null)
      {
         // concatenate buffers
         byte[] tmpByteArray = outByte;
         outByte = new byte[tmpByteArray.length + postBuffer.length];

         System.arraycopy(tmpByteArray,0,outByte,0,tmpByteArray.length);
         System.arraycopy(postBuffer,0,outByte,tmpByteArray.length,postBuffer.length);
      }

      o.write(outByte,0,outByte.length);

   }

   public boolean wasPosted()
   {
      return wasPosted;
   }

   /**
    * Parses the version digit by digit. "HTTP/1.1 404 Not Found" gives major 1, minor 1, code 404
    * from the three chars after the space, and message "Not Found".
    */
   void parseStatusLine (String line) throws ProtocolException
   {
      // HTTP status line is : HTTP/%d.%d %d %s
      if (!line.startsWith ("HTTP/"))
         throw new ProtocolException ("Wrong status line: http version missing");

      int p=0;
      int i=0;
      char c;

      // get http major and minor version numbers
      p=5;
      while (Character.isDigit (c = line.charAt (p++))) {
         i=i*10+ (Integer.parseInt (new Character (c).toString ()));
      }
      httpMajor=i;

      if (c != '.')
         throw new ProtocolException ("Wrong status line: wrong http version");

      i=0;
      while (Character.isDigit (c = line.charAt (p++))) {
         i=i*10+ (Integer.parseInt (new Character (c).toString ()));
      }
      httpMinor=i;

      if (c != ' ')
         throw new ProtocolException ("Wrong status line: wrong http version");

      // get response code
      responseCode=0;
      try {
         responseCode=Integer.parseInt (new Character (c=line.charAt (p++)).toString ())*100;
         // After the first digit, responseCode is 400 or 500 exactly when the status is 4xx or
         // 5xx.
         if (responseCode==400||responseCode==500)
            responseIsError=true;
         responseCode+=Integer.parseInt (new Character (c=line.charAt (p++)).toString ())*10;
         responseCode+=Integer.parseInt (new Character (c=line.charAt (p++)).toString ());
      } catch (NumberFormatException ne) {
         throw new ProtocolException ("Wrong status line: wrong status code");
      }

      // get response message on a best efforts basis
      if (line.length () > p+1 && (c = line.charAt (p++)) != ' ')
         throw new ProtocolException ("Wrong status line: wrong status code");
      responseMessage=line.substring (p,line.length ()).trim ();

      // A later status line, such as after a 100 reply, overwrites the existing statusline entry.
      if (hasHeader&&headerNames.size()>0)
      {
         headerValues.setElementAt(line,statuslineIndex);
      }
      else
      {
         String hdr="statusline";

         headerNames.addElement(hdr);
         headerValues.addElement(line);
         hasHeader=true;
         statuslineIndex = headerNames.indexOf(hdr);
      }
   }

   /** called when a line is read, to set the properties hashtable for this
    * URL */
   public boolean parseHeaderLine (String line) {
      // parse headers
      int idx=line.indexOf (":");

      if (idx>0) 
      {
         boolean bAdd=true;
         bAdd=shouldAddHeader(line.substring (0,idx).trim().toLowerCase(),line.substring (idx+1).trim());          
         if (bAdd)
         {
            headerNames.addElement(line.substring (0,idx).trim().toLowerCase());
            headerValues.addElement(line.substring(idx+1).trim());
         }

         return true;
      }

      return false;
   }

   /** checks to see whether header fields stored in the URLConnection are of a valid 
   * format. This is currently used to avoid having multiple definitions of the 
   * content-type header field happen.
   * returns TRUE if header should be stored.
   */
   private boolean shouldAddHeader (String header,String value) {
      // A second content-type overwrites the first in place, so at most one is kept; an empty
      // first content-type is stored as "unknown/unknown" instead.
      if ("content-type".equalsIgnoreCase(header))
      {
         int index=headerNames.indexOf("content-type");
         if (index!=-1)
         {
            // replace the existing content-type instead of adding a duplicate
            headerNames.setElementAt(header,index);
            headerValues.setElementAt(value,index);

            return false;
         }
      }

      // test for empty String values on a content-type
      if (value.equals("")&&"content-type".equalsIgnoreCase(header))
      {
         headerNames.addElement("content-type");
         headerValues.addElement("unknown/unknown");
         return false;
      }

      return true;
   }

   /*================================================*/
   /*               COOKIE UTILITIES                 */
   /*================================================*/

   public void addCookie(String url_,String cookieStr)
   {
      if (Debug.trace)
      {
         Debug.trace("url="+url_+" str="+cookieStr);
      }

      CookieManager mgr = getInstanceCookieManager();

      if (mgr!=null)
      {
         URL theurl = null;
         try
         {
            theurl=new URL(url_);
         }
         catch(MalformedURLException e)
         {
            if (Debug.ex)
               Debug.ex(e);
         }
         if (theurl!=null)
         {
            Cookie c = Cookie.parseFromString(theurl,cookieStr);

            if (c!=null)
               mgr.addCookie(c);
            else
               if (Debug.trace) Debug.trace("Error: bad cookie str="+cookieStr);
         }
      }
   }


   /**
    * Returns null when there is no manager or the URL is malformed.
    */
   public String getCookieStr(String url_)
   {
      CookieManager mgr = getInstanceCookieManager();

      if (mgr!=null)
      {
         URL theurl = null;
         try
         {
            theurl=new URL(url_);
         }
         catch(MalformedURLException e)
         {
            if (Debug.ex)
               Debug.ex(e);
         }
         if (theurl!=null)
         {
            return mgr.getCookieStr(theurl);
         }
      }
      return null;
   }


   /*================================================*/
   /*               PROXIES                          */
   /*================================================*/

   /** selects the first usable proxy from the current index on and
    * sets host and port for it */
   private void selectProxy ()
   {
      // Moves past null slots and past entries marked bad; a direct entry dials the origin server,
      // and a usable proxy sets host and port, with default ports when -1.
      if (currentProxyIndex==-1)
         return;

      while (currentProxyIndex<currentProxy.length)
      {
         if (currentProxy[currentProxyIndex]==null)
         {
            ++currentProxyIndex;
            continue;
         }
         if (currentProxy[currentProxyIndex].isDirect())
         {
            host=url.getHost();
            port=url.getPort();
            if (port==-1)
               port=getDefaultPort();
            return;
         }
         else
            if (currentProxy[currentProxyIndex].getStatus()!=Proxy.STATUS_KNOWN_BAD)
            {

               host=currentProxy[currentProxyIndex].getHost();

               port = currentProxy[currentProxyIndex].getPort();

               if (port==-1)
                  port=getDefaultPort();

               return;
            }
            else
              if (currentProxyIndex+1==currentProxy.length)
                  return;

         ++currentProxyIndex;
      }
   }
   
   /*================================================*/
   /*            UTILITIES                          */
   /*================================================*/
   private static String encodeSpaces (String s)
   {
      // Only spaces are percent-encoded; every other char is copied as is.
      int len=s.length();
      char c;
      StringBuffer sb = new StringBuffer();

      for(int i=0;i<len;i++)
      {
         c=s.charAt(i);
         if (c==' ')
            sb.append("%20");
         else
            sb.append(c);
      }

      return sb.toString();
   }

   /** helper method for simplifying paths containing
    * .. references.
    */
   private static String simplifyPath (String urlString)
      throws IOException
   {
      // Tokens keep the "/" delimiters, so each ".." drops the three tokens before it. "/a/b/../c"
      // stores "/","a","/","b","/", trims to "/","a", and gives "/a/c"; "/.." throws because only
      // one token is stored.
      StringTokenizer st = new StringTokenizer (urlString,"/",true);
      Vector storedTokens = new Vector();

      String token;

      while (st.hasMoreElements())
      {
         token = st.nextToken();
         if ("..".equals(token))
         {
            if (storedTokens.size()<3)
            {
               throw new IOException("Error simplifying /../ .");
            }

            storedTokens.removeElementAt(storedTokens.size()-1);
            storedTokens.removeElementAt(storedTokens.size()-1);
            storedTokens.removeElementAt(storedTokens.size()-1);

            continue;
         }

         storedTokens.addElement(token);
      }

      StringBuffer retval=new StringBuffer();

      for(int i=0;i<storedTokens.size();i++)
         retval.append((String)storedTokens.elementAt(i));

      return retval.toString();
   }
}
