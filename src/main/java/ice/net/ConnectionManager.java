package ice.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  The ConnectionManager manages connections as the name suggests. Its
 *  primary task is creation of sockets &amp; tracking persistent connections.
 */
public class ConnectionManager {
    HttpSession session=null;

    static HttpSession fallbackSession=HttpSession.getDefaultSession();

    private Object cleanupLock=new Object();

    public CachedInputStream createInputStream(java.net.HttpURLConnection httpCon, CacheManager manager,
            Connection connection, byte[] data, int offset, int length) {
        return new CachedInputStream(httpCon, manager, connection, data, offset, length);
    }

    /**
     *   Creates a new instance of ConnectionManager.
     */
    public ConnectionManager() {
        this.session=HttpSession.getDefaultSession();
    }

    /**
     *   Creates a new instance of ConnectionManager
     *   associated with a session.
     */
    public ConnectionManager(HttpSession session) {
        this.session=session;
    }

    /**
     *   Causes future connections to be made
     *   persistent or non-persistent according to
     *   the value input.
     *
     *@param  isPersistent  The new persitence value
     */
    public void setPersistent(boolean isPersistent) {
        session.isPersistent=isPersistent;
    }

    /**
     *   Determine if connections are persistent.
     *
     *@return    The persitence value
     */
    public boolean getPersistent() {
        return session.isPersistent;
    }


    /**
     *   Static function that can be used by applications to limit the number of
     *   concurrent connections.
     *   <P>
     *   The limit is enforced only when limits have been activated with
     *   <code>setLimits</code>.
     *
     *@param  limit  The new connectionLimit value
     */
    public static void setConnectionLimit(int limit) {
        fallbackSession.maxInstances=limit;
    }


    static void allocateInstance() {

        if (fallbackSession.useLimits) {

            synchronized (fallbackSession.instancesLock) {

                while (fallbackSession.instancesInUse >= fallbackSession.maxInstances) {

                    try {
                        fallbackSession.instancesLock.wait(100);
                    } catch (InterruptedException e) {}
                }

                fallbackSession.instancesInUse++;
            }
        }
    }


    static void freeInstance() {

        if (fallbackSession.useLimits) {
            synchronized (fallbackSession.instancesLock) {
                fallbackSession.instancesInUse--;
            }
        }
    }


    /**
     *   Static function that is used to activate limits or deactivate
     *   them. If the <code>allowLimits</code> argument is set to
     *   <code>true</code> then limits are enforced as defined by the method
     *   <code>setConnectionLimit</code>.
     *
     *@param  allowLimits  Activates (true) or deactivates (false) connection
     *      limits.
     */
    public static void setLimits(boolean allowLimits) {
        fallbackSession.useLimits=allowLimits;
    }


    /**
     *   Closes the idle pooled connections of the default session; those in
     *   use are left to their readers. The browser calls it on every stop.
     */
    public static void clearAll() {
        HttpSession s=HttpSession.getDefaultSession();
        synchronized(s.connectionMgr!=null ? s.connectionMgr.cleanupLock : s.cleanLock){
            Enumeration e=s.theConnections.keys();
            while (e.hasMoreElements()) {
                Object key=e.nextElement();
                Vector v=(Vector)s.theConnections.get(key);
                for (int a=v.size()-1; a>=0; a--) {
                    if (((PersistentConnection)v.elementAt(a)).closeIdle()) {
                        v.removeElementAt(a);
                    }
                }
                if (v.size()==0) {
                    s.theConnections.remove(key);
                }
            }
        }
    }


    private int removeTimedOut(Vector connections){
        int removed=0;
        PersistentConnection connection=null;

        for (int a=0; a<connections.size(); a++) {
            connection=(PersistentConnection)connections.elementAt(a);

            if (connection.hasTimedOut()) {
                connections.removeElementAt(a);
                removed++;
                a--;
            }
        }

        return removed;
    }


    private PersistentConnection findIdle(Vector connections,boolean sleep){

        PersistentConnection connection=null;
        int sleepCount=0;
        int total=connections.size();

        if (total==0) {return null;}

        // a snapshot of its own, as other callers may run while this one waits
        PersistentConnection[] pool=new PersistentConnection[total];

        for(int a=0; a<total; a++){
            pool[a]=(PersistentConnection)connections.elementAt(a);
        }

        boolean success=false;

        while (!success) {
            for(int a=0; a<total; a++){
                connection=pool[a];

                if (!connection.isActive()) { return connection; }
            }

            if(!sleep) { return null; }

            // the caller holds cleanupLock: waiting lets other requests through
            try {
                cleanupLock.wait(200);
            } catch (InterruptedException e) {};

            sleepCount++;

            // after a while, settle for a timed-out connection
            if (sleepCount == 10) {
                synchronized(cleanupLock){
                    total=connections.size();
                    for(int b=0;b<total; b++){
                        connection=(PersistentConnection)connections.elementAt(b);
                        if(connection.hasTimedOut()){return connection;}
                    }
                    sleepCount=0;
                }
            }
        }

        return null;
    }


    /**
     *   Returns a connection for the given destination. When persistence is
     *   enabled and the protocol is not https, a pooled persistent connection
     *   is used; otherwise a new basic connection is created.
     *
     *@param  httpCon          A ICE HttpURLConnection to associate with the
     *      connection
     * @param url
     *@param  destination      The desired InetAddress
     *@param  port             The desired port
     *@return                  The connection or <code>null</code>

     *@exception  IOException  Thrown if an error occurs
     */

    public Connection getConnection(HttpURLConnection httpCon,URL url,
            InetAddress destination,int port) throws IOException {
	Socket sock;

        if ((session.isPersistent) && (!"https".equals(url.getProtocol()))){
            //periodically (re)clean all of the hashed Connection objects
            if((System.currentTimeMillis() - session.lastCleanedAt) > session.CLEAN_INTERVAL){
                synchronized(cleanupLock){
                    session.lastCleanedAt = System.currentTimeMillis();
                    String currentKey = null;
                    Enumeration e = session.theConnections.keys();

                    while (e.hasMoreElements()) {
                        currentKey =(String)e.nextElement();
                        Vector v =
                                (Vector)session.theConnections.get(currentKey);
                        for (int a=0; a<v.size(); a++) {
                            removeTimedOut(v);
                        }

                        if (v.size() == 0) {
                            session.theConnections.remove(currentKey);
                        }
                    }
                }
            }

            PersistentConnection thisConnection=null;
            synchronized(cleanupLock){
                //discover if an entry exists for the specified
                //destination & port
                String complexDestination=
                        destination.getHostAddress()+":"+
                        port;
                if(session.theConnections.containsKey(complexDestination)){
                    Vector connections=
                            (Vector)
                            session.theConnections.get(complexDestination);
                    removeTimedOut(connections);
                    if(connections.size()<session.maxInstances){
                        PersistentConnection con=
                                findIdle(connections,false);

                        //a free connection has been found
                        if (con!=null) {

                            if (!con.hasTimedOut()) {
                                con.reInit();
                                return con;
                            }
                            //requires rebuilding the socket
                            else {
                                connections.removeElement(con);

                                thisConnection =
                                        new PersistentConnection(HttpURLConnection.getCacheManager(),
                                                null,
                                                session);

                                connections.addElement(thisConnection);
                            }
                        }

                        //no idle connection, but more are allowed
                        else{
                            thisConnection =
                                    new PersistentConnection(HttpURLConnection.getCacheManager(),
                                            null,
                                            session);

                            connections.addElement(thisConnection);
                        }
                    }

                    //number of instances maxxed
                    if(thisConnection==null){
                        PersistentConnection con=findIdle(connections,true);

                        //re-use if not timed out
                        if(!con.hasTimedOut()){
                            con.reInit();
                            return con;
                        }

                        //create a newly constructed connection
                        else{
                            connections.removeElement(con);


                            thisConnection=
                                new PersistentConnection(HttpURLConnection.getCacheManager(),
                                        null,
                                        session);


                            connections.addElement(thisConnection);
                        }
                    }
                }
                //Vector needed to be created for the new entry
                else{
                    Vector connections = new Vector();

                    thisConnection=
                            new PersistentConnection(HttpURLConnection.getCacheManager(),
                                    null,
                                    session);


                    connections.addElement(thisConnection);

                    session.theConnections.put(complexDestination, connections);
                }
            }

            //Does the connection needed to have it's socket rebuilt?
            if(thisConnection.awaitingSocketCreation()){
                thisConnection.setSocket(createSocket(destination,port));
                return thisConnection;
            }

            return null;
        }
	else if (httpCon instanceof HttpURLConnection) {
	    String prot = url.getProtocol();
	    String conClass=httpCon.getClass().getName();
	    if ((prot.equals("https")) && (!conClass.equals("ice.https.HttpsURLConnection"))) {
		httpCon = (HttpURLConnection)url.openConnection();
		ProxyManager newPM = httpCon.getInstanceProxyManager();
		if(newPM!=null){
		    URL proxyURL = httpCon.getURL();
		    Proxy thisProxy = newPM.whatProxy(proxyURL.getHost(),
						 proxyURL.getProtocol());
		    if (thisProxy != null) {
			port = thisProxy.getPort();
		    }
		    else {
			if (port == 80) {
			    port = 443;
			}
		    }
		}
		else {
		    if (port == 80) {
			port = 443;
		    }
		}

	    }
	    else if ((prot.equals("http")) && (!conClass.equals("ice.net.HttpURLConnection"))) {
		httpCon = (HttpURLConnection)url.openConnection();
		ProxyManager newPM = httpCon.getInstanceProxyManager();
		if(newPM!=null){
		    URL proxyURL = httpCon.getURL();
		    Proxy thisProxy = newPM.whatProxy(proxyURL.getHost(),
						 proxyURL.getProtocol());
		    if (thisProxy != null) {
			port = thisProxy.getPort();
		    }
		    else {
			if (port == 443) {
			    port = 80;
			}
		    }
		}
		else {
		    if (port == 443) {
			port = 80;
		    }
		}
	    }
	    sock=httpCon.createSocket(destination,port);
	} else {
	    sock = httpCon.createSocket(destination,port);
	}
        return new BasicConnection(HttpURLConnection.getCacheManager(), sock,session);

    }

    /**
      *   Resolves the address of the hostname.
      *
      *@param  host                       Name of the desired host
      *@return                            The address
      *@exception  UnknownHostException   Thrown when the hostname is not valid
      */

    protected InetAddress
    getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }


    /**
      *   Creates a socket and connects.
      *   <p>
      *
      *   The <code>createSocket</code> method accepts the destination
      *   address and port as arguments.
      *
      *@param  destination      The desired destination address
      *@param  port             The desired port
      *@return                  The new socket
      *@exception  IOException  Thrown on any exception in socket creation
      */

    protected Socket createSocket(InetAddress destination, int port)
            throws IOException {
        Socket sock=new Socket(destination, port);
        sock.setSoTimeout(session.so_Timeout);
        sock.setTcpNoDelay(!session.enableNagle);
        return sock;
    }
}
