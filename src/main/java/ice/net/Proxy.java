package ice.net;

import java.io.Serializable;

/**
 * This class represents a Proxy setting in ICEbrowser. A proxy setting has four basic properties: <ul>
 * <li> A proxy is either direct or indirect; i.e if the request is to be sent using a Proxy or not. This is indicated
 * by an instance of this class being a <em> direct Proxy </em> 
 * <li> The Proxy host. 
 * <li> The Proxy port. 
 * <li> The Protocol of the proxy host.
 * </ul>
 * The default value for port is 80 if not specified and the default protocol is `http'.
 * A `direct' proxy is created by the constructor without arguments.
 *
 */
public class Proxy implements Serializable {

    /** 
     * A STATUS value that indicates that the proxy hasn't been tested yet. This is the default value for 
     * each rule. 
     */
    
    public static final int STATUS_NOT_TESTED   = 1;
    /**
     * A STATUS value that indicated that the proxy is good. 
     */

    public static final int STATUS_KNOWN_GOOD   = 2;
    /**
     * A STATUS value that indicated that the proxy is bad. 
     */

    public static final int STATUS_KNOWN_BAD    = 3;

    /**
     * The status of this Proxy. 
     */

    private int status=STATUS_NOT_TESTED;


    /**
     * If the direct field is true this is of course a direct Proxy. 
     */

    private boolean direct=false;


    /**
     * The host of this Proxy. 
     */
    
    private String host;
    /**
     * The port of this Proxy, -1 for a direct Proxy.
     */

    private int port = -1;


    /**
     * The protocol of this Proxy. 
     */

    private String protocol;
    /**
     * tunneling flag
     */
    private boolean tunneling;
    /**
     * The Authentication for this Proxy. 
     */

    private Authentication proxyAuth  = null;
    /**
     * a flag that says if this proxy is good. 
     */

    private boolean isGood=false;
    /**
     * The timestamp when last testing was done. 
     */

    private long testTimestamp=0;
    /**
     * lock Object for status updates
     */

    private Object testLock= new Object[0];  // serializable, so proxies can be saved


    /**
     * Creates a Proxy Object With the specified host info. port is defaulted to 80, and protocol to `http'. 
     * @param hostName the host. 
     */

    public Proxy(String hostName) {
	direct = false;
	host = hostName.toLowerCase();
	this.port = 80;
	protocol = "http";
	tunneling = false;
    }
    /**
     * Creates a Proxy Object.
     * @param hostName the host. 
     * @param port the port 
     */

    public Proxy(String hostName,int port) {
	direct = false;
	host = hostName.toLowerCase();
	this.port = port;
	protocol = "http";
	tunneling = false;
    }
    /**
     * Creates a Proxy Object.
     * @param hostName the host. 
     * @param port the port 
     * @param protocol the protocol to use.
     */

    public Proxy(String hostName,int port,String protocol) {

	
	direct = false;
	host = hostName.toLowerCase();
	this.port = port;
	this.protocol = protocol.toLowerCase();
	tunneling = false;

    }
    /**
     * creates a Proxy Object 
     * @param hostName the host.
     * @param port the port
     * @param protocol the protocol to use.
     * @param tunneling the tunneling flag
     */

    public Proxy(String hostName,int port,String protocol,boolean tunneling) {

	
	direct = false;
	host = hostName.toLowerCase();
	this.port = port;
	this.protocol = protocol.toLowerCase();
	this.tunneling = tunneling;


    }

    /**
     * Creates a direct Proxy.
     */
    
    public Proxy() {
	direct = true; 
	tunneling = false;
    }
    /**
     * Return true if this is a direct proxy
     */

    public boolean isDirect() {

	return direct;

    }
    /**
     * Get the host name host
     */

    public String getHost() {
	return host;
    }

    public void setProxyAuthentication(Authentication a) {
	proxyAuth = a;
    }
    /**
     * get a proxy Authentication object.
     */

    public Authentication getProxyAuthentication() {

	return proxyAuth;
    }
    /**
     * @return the Port, -1 if this is a direct link.
     */

    public int getPort() {

	
	return port;
    }

    /** 
     * Return the protocol to use
     */

    

    public String getProtocol() {

	
	return protocol;
    }
    /**
     * @return returns the tunneling property of this proxy object
     */ 

    public boolean isTunneling() {

	return tunneling;
    }
    
    /**
     * String representation (class name, host and port)
     */

    public String toString() {

	
	return getClass().getName()+"["+host+":"+port+"]";
    }


    /**
     * Get status of this proxy, if a proxy is set STATUS_KNOWN_BAD and 
     * it is more than 20 min. since testing, set it to STATUS_NOT_TESTED.
     */
 
    public int getStatus() {
	synchronized(testLock)
	    {
		if ((status==STATUS_KNOWN_BAD) && (testTimestamp<System.currentTimeMillis()-1200000)) {
		    status=STATUS_NOT_TESTED;
		}
		return status;
	    }
    }
    /**
     * sets the status of this proxy.
     */

    void setStatus(int status) {
	synchronized(testLock)
	    {
		this.status=status;
		testTimestamp=System.currentTimeMillis();
	    }
    }
    

}
