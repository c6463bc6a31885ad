package ice.net;

import ice.debug.Debug;
import ice.util.ICEException;
import ice.util.memory.MemoryManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

class PersistentConnection extends InputStream implements Connection
{
    // used by HttpURLConnection
    HttpSession session = null;

    private Socket       socket;
    private InputStream  inputStream;
    private OutputStream outputStream;

    private boolean connected;

    private int keepAliveTimeout = -1;
    private boolean  closeConnection  = false;

    // data input buffer, data in buffer is reused whenever possible
    // to avoid excessive copying.
    private byte[]   buffer           = null;

    /* buffer data is invariant, initially `position == segmentStart',
     * as data is read from input stream `limit' is advanced. When parser
     * accepts a token `position' is advanced and `segmentStart' is set to
     * it, making bytes between `segmentStart' and `position' eligible for
     * cleanup.
     */ 
    private int      position         = 0;  // current parser position
    private int      segmentStart     = 0;  // accepted data starting position
    private int      limit            = 0;  // end of data in buffer

    private int      parseState       = 0;  // 0-status line, 1-header, 2-header done

    /* position adjust. is needed at the beginning of _each_ line to move
     * past <CR><LF> after line is accepted by parser, needed because we
     * don't detect <CR><LF> right after the line but at the beginning of
     * the new line.
     */
    private boolean skipLineEnd = false;

    private HttpURLConnection connection;
    private CachedInputStream cachedInput;

    private CacheManager cacheManager;

    private int unusedFree = 0;
    private int unusedCount = 0;

    private boolean chunked;
    private boolean firstRequest = true;
    private int chunkStart;
    private int chunkEnd;

    private boolean registered = false;

    private boolean reusable = false;

    private boolean acquired = false;
    private Object lock = null;
    private Object ioLock = null;
    private byte[] savedBytes = null, savedHeaderBytes = null;

    private boolean interim = false;
    private int interimEnd = -1;

    int contentLength = -1;

    boolean active = false;
    int bodyBytesRead = 0;
    byte[] theBuffer = null;
    int lastData = 0;
    byte[] numberBuffer = new byte[10];

    int bodyStartsAt;
    long lastTimestamp;

    private ChunkDecoderInputStream chunkDecoder = null;

    // Buffer List for chunked encoding
    private Vector chunkBuffers = null;
    private int spareOut = 0;

    private int chunkRemaining = 0;

    // for http gzip encoding
    private boolean gzipped = false;
    private GZIPInputStream gzipStream = null;

    Thread ownerThread = null;

    String lasturl = null;

    public boolean awaitingSocketCreation() {
	return socket == null;
    }

    public void setSocket(Socket s) throws IOException {
	socket = s;
	inputStream = socket.getInputStream();
	outputStream = socket.getOutputStream();
    }

    PersistentConnection(CacheManager cacheManager, Socket socket, HttpSession session) 
        throws IOException {
	
	this.session = session;

	if(!MemoryManager.getInstance().canAllocate(this.session.READBUFFERSIZE)) {

	    throw new ICEException(2, 1, 2);

	}

	this.buffer           = new byte[this.session.READBUFFERSIZE];
	this.lock             = new Object();
	this.ioLock           = new Object();
	
	this.lastTimestamp = System.currentTimeMillis();  //update time, so we start with fresh one
	
	ConnectionManager.allocateInstance();
	acquired = true;
	this.cacheManager = cacheManager;
	this.socket       = socket;
	connected = true;
	active = true;
	if (this.socket != null) {
	    inputStream = this.socket.getInputStream();
	    outputStream = this.socket.getOutputStream();
	}
	ownerThread = Thread.currentThread();
    }
    
    void reInit() {
	ownerThread = Thread.currentThread();
	lastTimestamp = System.currentTimeMillis();
	parseState = 0;
	position         = 0;  // current parser position
	segmentStart     = 0;  // accepted data starting position
	limit            = 0;  // end of data in buffer
	keepAliveTimeout = -1;
	reusable = false;
	cachedInput = null;
	active = true;
	connected = true;
	chunked = false;
    }
	
    void clear() {	
    }

    boolean hasTimedOut() {

	if (closeConnection) {
	    return true;
	}

	float idleSeconds = (System.currentTimeMillis() - lastTimestamp) / 1000;
	if (keepAliveTimeout != -1) {
	    return (idleSeconds > keepAliveTimeout);
	}
	    
	return( idleSeconds > session.TIMEOUTVALUE);

    }
		
    boolean isActive() {
	return active;
    }

    public void close() throws IOException {
	if (ownerThread != Thread.currentThread()) {
	    return;
	}
	lasturl = connection.getURL().toString();
	releaseConnection();
    }

    private void releaseConnection() {
	
	synchronized (lock) {

	    if (bodyBytesRead < contentLength && contentLength > 0) {
		closeConnection = true;
	    } else {
		if (chunked && chunkRemaining != 0) {
		    closeConnection = true;
		}
	    }
	    active = false;
	    if (acquired) {
		ConnectionManager.freeInstance();
	    }
	    acquired = false;
	}

	if (closeConnection) {
	    try { socket.close(); } catch (IOException e) {};
	}
	
    }

    
    // closes the socket unless the connection is in use; true when closed
    boolean closeIdle() {
	synchronized (lock) {
	    if (active) {
		return false;
	    }
	    closeConnection = true;
	}
	try { if (socket != null) socket.close(); } catch (IOException e) {};
	return true;
    }

    public void finalize() {
	    if (acquired) {
		acquired = false;
		ConnectionManager.freeInstance();
	    }
    }


    public void disconnect() throws IOException {
	synchronized (lock) {
	    if (active) {
		drainChunks();  //remove chunks, so connection can be used again
	    }
	    active = false;
	    if (acquired) {
		acquired = false;
		ConnectionManager.freeInstance();
	    }
	}
	connected = false;
    }

    private void drainChunks() {
	int n = -1;
	if (chunked && chunkRemaining  != 0) {
	    byte[] cbuf = new byte[2048];
	    try {
		n = chunkDecoder.read(cbuf, 0, cbuf.length);
		while (n > 0) {
		    n = chunkDecoder.read(cbuf, 0, cbuf.length);
		}
	    } catch (IOException e) {
		closeConnection = true;  // a body that can't be read to its end leaves the socket unusable
	    }
	}
    }

	
    public int read() {
	return -1;
    }
	

    public int read(byte[] b, int off, int len) throws IOException {

	if (gzipped) {
	    int n = gzipStream.read(b, off, len);
	    if (n != -1) {
		bodyBytesRead += n;
		if (contentLength > 0 && bodyBytesRead == contentLength) {
		    releaseConnection();
		    cachedInput.markDone();
		}
		return n;
	    } else {
		releaseConnection();
		cachedInput.markDone();
		return -1;
	    }
	}

	lastTimestamp = System.currentTimeMillis();
	if (contentLength != -1) {
	    if (bodyBytesRead == contentLength) {
		return -1;
	    }
	}
	if (!chunked) { //content length
		int n = inputStream.read(b, off, len);
		if (n != -1) {
		    bodyBytesRead += n;
		    if (contentLength > 0 && bodyBytesRead == contentLength) {
			releaseConnection();
			cachedInput.markDone();
		    }
		    return n;
		} else {
		    return -1;
		}
		}
	else {   // chunked
	    int n = chunkDecoder.read(b, off, len);
	    if (n > 0) {
		return n;
	    }
	    else {
		chunkRemaining = 0;
		cachedInput.markDone();
		releaseConnection();
		return -1;
	    }
	    
	}
    }

    /* getInputStream-
     * This method parses response header data and will add parsed
     * information to HttpURLConnection passed in as param.
     * It will block until enough data is read from input stream.
     * returns the input stream for the connection on success
     * or null on read error.
     */

    public InputStream getInputStream(HttpURLConnection connection)
	throws IOException {

	lastTimestamp = System.currentTimeMillis();

	this.connection = connection;
	cacheManager = connection.getInstanceCacheManager();

	if (cachedInput != null) {
	    return cachedInput;
	}
	
	connection.writeHTTPRequest(outputStream);
	int tryAgainCount = 0;

	while (true) {	//loop until block is read and parsed

	    if (parseState == 2) { // header parsed

		// set content length
		contentLength = parseContentLength();
		bodyBytesRead = limit - bodyStartsAt;

		//debug stuff
		if (session.verboseHeaders || session.reportAll) {
		    Debug.trace("\n Headers for url " + connection.getURL());
		    for (int i = 0; i < connection.getHeaderCount(); i++) {
			System.out.println(connection.getHeaderFieldKey(i) + "  " + connection.getHeaderField(i));
		    }
		}

		// set up chunked stream
		String s = "";
		int i = 0;
		// until end of headers
		int remaining = 0;
		byte[] prefetch = null;
		while (s != null && !chunked) {
		    s = connection.getHeaderFieldKey(i);
		    if (s != null) {
			if (s.equalsIgnoreCase("Transfer-Encoding")) {
			    String encoding = connection.getHeaderField(i);
			    if (encoding != null) {
				if (encoding.equalsIgnoreCase("chunked")) {
				    chunked = true;
				    chunkStart = position;  // end of header sequence in buffer
				    chunkEnd = limit;   // end of data read so far
				    if (chunkBuffers == null) {
					chunkBuffers = new Vector(1);
				    }
				    else {
					chunkBuffers.removeAllElements();
				    }
				    chunkBuffers.addElement(buffer);
				    chunkDecoder =
					new ChunkDecoderInputStream(chunkBuffers,
								    chunkStart,
								    chunkEnd - chunkStart,
								    inputStream);

				    // read first data so chunkRemaining is current
				    // remaining byte of this chunk.
				    prefetch = new byte[1000];
				    remaining = chunkDecoder.read(prefetch, 0, prefetch.length);
				    
				    chunkRemaining = remaining;
				    
				}
			    }
			}
		    }

		    i++;
		}

		// If gzip encoded, the body is decoded here and the
		// connection is not kept alive.
		for (i = 0; i < connection.getHeaderCount(); i ++) {
		    String headervalue = connection.getHeaderField(i);
		    if ("gzip".equalsIgnoreCase(headervalue)) {
			gzipped = true;
			closeConnection = true;
		    }
		}

		if ("close".equalsIgnoreCase(connection.getHeaderField("connection"))) {
		    closeConnection = true;
		} else if ("close".equalsIgnoreCase(connection.getHeaderField("proxy-connection"))) {
		    closeConnection = true;
		}

		// The connection can not be kept alive if either following condition occurs:
		// 1. If no content length and this is not a chunked encoding.
		// 2. If no header "connection: keep-alive"
		if (!closeConnection && contentLength == -1 && chunked == false) {
		    closeConnection = true;
		}

		if (!closeConnection && !"keep-alive".equalsIgnoreCase(connection.getHeaderField("connection"))) {
		    closeConnection = true;
		}

		String keepAliveValue = connection.getHeaderField("keep-alive");
		int timeoutIndex = -1;
		int timeoutEndIndex = -1;
		char ch;
		if (keepAliveValue != null) {
		    timeoutIndex = keepAliveValue.lastIndexOf("timeout=");
		    if (timeoutIndex != -1) {
			timeoutIndex += 8;
			timeoutEndIndex = keepAliveValue.indexOf(",", timeoutIndex);
			ch = keepAliveValue.charAt(timeoutIndex);
			int k = timeoutIndex;
			while (Character.isDigit(ch)) {
			    timeoutEndIndex = k;
			    k++;
			    if (k >= keepAliveValue.length()) {
				break;
			    }
			    ch = keepAliveValue.charAt(k);
			}
			try {
			    keepAliveTimeout = Integer.parseInt(keepAliveValue.substring(timeoutIndex, timeoutEndIndex + 1));
			} catch (Exception e) {System.out.println(e);}
		    }
		}
		
		// Non-Chunked Encoding
		if (!chunked) {
		    if (gzipped) {
			// all bytes for the gzipped stream may already be in the buffer
			if (contentLength > 0 && limit - position >= contentLength) {
			    ByteArrayInputStream aStream = new ByteArrayInputStream(buffer, position, limit - position);
			    GZIPInputStream aGStream = new GZIPInputStream(aStream);
			    byte[] body = gunzip(aGStream);
			    setBody(body);
			    gzipped = false;
			} else {
			    // make a stream for the current processed bytes
			    ByteArrayInputStream InStream = null;
			    if (limit > position) {
				InStream = new ByteArrayInputStream(buffer, position, limit - position);
			    }
			    // make a buffer for the rest, up to the end of the stream when no length is given
			    int missing = contentLength > 0 ? contentLength - (limit - position) : Integer.MAX_VALUE;
			    byte[] rest = readBody(inputStream, missing);

			    // Make an InputStream for the rest bytes
			    ByteArrayInputStream BodyStream = new ByteArrayInputStream(rest);
			    // make the sequence stream!
			    InputStream aStream = null;
			    if (InStream != null) {
				aStream = new SequenceInputStream(InStream, BodyStream);
			    }
			    else {
				aStream = BodyStream;
			    }

			    // Now make the real gzip stream
			    GZIPInputStream aGStream = new GZIPInputStream(aStream);
			    byte[] body = gunzip(aGStream);
			    setBody(body);
			    gzipped = false;
			}
		    }
		
		    cachedInput =
			HttpURLConnection.getConnectionManager().createInputStream(connection, cacheManager, this, buffer, position, limit - position); 

		    if (contentLength > 0) {
			if (bodyBytesRead == contentLength) {
			    releaseConnection();
			    cachedInput.markDone();
			}
		    }
		} else { // this is chunked
		    if (gzipped) {
			// gather the rest of the bytes into a byte array and
			// then decode it one time.
			// check if anything is left in the prefetch; if not, create new
			
			int filled = 0;

			byte[] data = null;
			if (prefetch != null && remaining > -1) {
			    int len = session.READBUFFERSIZE;
			    if (remaining > len) len = remaining;
			    data = new byte[len];
			    System.arraycopy(prefetch, 0, data, 0, remaining);
			    filled = remaining;
			} else {
			    data = new byte[session.READBUFFERSIZE];
			}

			int n = 100;
			int restoreRemaining = filled;
			while (n > -1) {
			    if (filled == data.length) {
				byte[] larger = new byte[data.length *2];
				System.arraycopy(data, 0, larger, 0, data.length);
				data = larger;
			    }
			    n = chunkDecoder.read(data, filled, data.length - filled);
			    if (n > 0) {
				filled += n;
				restoreRemaining += n;
			    } 
			}

			byte[] compressed = new byte[restoreRemaining];
			System.arraycopy(data, 0, compressed, 0, compressed.length);
			ByteArrayInputStream aStream = new ByteArrayInputStream(compressed);
			// an empty body has no gzip header to read
			data = compressed.length == 0 ? compressed : gunzip(new GZIPInputStream(aStream));
			setBody(data);
			gzipped = false;
			chunked = false;

			cachedInput =
			    HttpURLConnection.getConnectionManager().createInputStream(connection, cacheManager, this, buffer, position, limit - position); 
			
			if (contentLength > 0) {
			    if (bodyBytesRead == contentLength) {
				releaseConnection();
				cachedInput.markDone();
			    }
			}
			return cachedInput;
		    } else { // normal chunked
			int prefetchLength = 0;
			if (prefetch != null && remaining > -1) {
			    prefetchLength = remaining;
			}
			cachedInput = HttpURLConnection.getConnectionManager().createInputStream(connection, cacheManager, this, prefetch, 0, prefetchLength);
		    }
		}

		return cachedInput;
	    }

	    // compact buffer to make room for another block if needed.
	    if (position == buffer.length) {
		System.arraycopy(buffer, segmentStart, buffer, 0,
				 position - segmentStart);
		position     = buffer.length - segmentStart;
		segmentStart = 0;
		limit = position;
	    }
	    
		int n = 0;
		try {                                 // read next block of data
		    if (connected) {
			    n = inputStream.read(buffer, limit, buffer.length - limit);
			    if (n == -1 && connection.getRetry() == true) {
				tryAgainCount++;

				// Ensure a new socket connection
				try { socket.close(); } catch (IOException e) {};
				socket = connection.createSocket(socket.getInetAddress(), socket.getPort());
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
				
				connection.writeHTTPRequest(outputStream);
				n = inputStream.read(buffer, limit, buffer.length - limit);
			    }
		    }
		} catch (IOException e) {System.out.println(e); n = -1;};  //ignore and return null
	    if (n <= 0) {
		return null;
	    }
	    limit += n;
	    
	    // skip over bytes until proper line ending is found
	    while ((position < limit) && (parseState != 2)) {
		if (skipLineEnd) {
		    if (buffer[position] == '\r') {
			position++;
		    }
		    if ((position < limit) && (buffer[position] == '\n')) {
			position++;
		    }
		    if (position < limit) {
			skipLineEnd = false;
		    }
		    continue;
		}

		if (parseState == 0) {
		    try {
			readStatusLine();
		    } catch (ProtocolException e) {
			// ignore and continue
		    }
		} else if (parseState == 1) {
		    try {
			readHeaderLine();
		    } catch (ProtocolException e) {
			boolean goAhead = true;
			if (savedBytes != null) {
			    while (goAhead) {
				// look for a new status line in the saved bytes and
				// try to parse it; stop when parsing fails or the
				// stream has no more data.
				for (int i = 0; i < savedBytes.length; i++) {
				    if (savedBytes[i] == 'H') {
					position += i;
					try {
					    readStatusLine();
					} catch (ProtocolException e1) {
					    goAhead = false;
					}
				    }
				}
				savedBytes = new byte[512];
				int count = inputStream.read(savedBytes, 0, savedBytes.length);
				if (count < 0) {
				    goAhead = false;
				}
			    }

			    connection.parseHeaderLine("Cache-Control:no-cache");
			    connection.parseHeaderLine("Content-Type:text/html");
			    cachedInput =
				HttpURLConnection.getConnectionManager().createInputStream(connection, cacheManager, this, buffer, 0, limit);
			    return cachedInput;
			}
		    }
		}
	    }
	    if (tryAgainCount > 3) {
		break;
	    }
	}

	connection.parseHeaderLine("Cache-Control:no-cache");
	connection.parseHeaderLine("Content-Type:text/html");
	cachedInput = HttpURLConnection.getConnectionManager().createInputStream(connection, cacheManager, this, buffer, 0, limit);

	return cachedInput;
    }


    // content length from the response header, -1 if missing or invalid
    private int parseContentLength() {
	int cln = -1;
	
	String theLength = connection.getHeaderField("Content-Length");
	try {
	    cln = Integer.parseInt(theLength);
	} catch (Exception subE) {; }

	return cln;
    }

    /* readStatusLine-
     * This method uses internal buffer data between segmentStart and limit
     * to parse Http status line (response). When a full status line is
     * available it is passed to the connection, and _position_ and
     * _segmentStart_ (indices) are set at the end of the line, the next
     * state being header parsing.
     * If no full line is available yet nothing is changed besides
     * _position_ and the method needs to be called again when more data
     * is available.
     * Throws ProtocolException when the status line can't be parsed.
     */
    private void readStatusLine() throws ProtocolException {
	
	// seek end of status line
	while ((position < limit) && (buffer[position] != '\n') && (buffer[position] != '\r')) {
	    position = position + 1;
	}
	
	// parse status line data
	if (position < limit) {                          // full line was read
          try {
              String aLine = new String(buffer, segmentStart, position - segmentStart );
              connection.parseStatusLine(aLine);
	      if (isInterimStatus(aLine)) {
		  interim = true;
	      }
	  } catch (ProtocolException e) {
	      // status line parse failed
	      savedBytes = new byte[position];
	      System.arraycopy(buffer, 0, savedBytes, 0, position);

	      segmentStart = position;
	      skipLineEnd  = true;
	      parseState   = 1;

	      throw new ProtocolException("Status line parse failed.");
	  }
	  segmentStart = position;
	  skipLineEnd  = true;
	  parseState   = 1;
	}
    }

    // true if the status line contains "100" (interim response)
    private boolean isInterimStatus(String aLine) {
	
	if (aLine.length() < 10) {
	    return false;
	}

	boolean result = false;

	int len = aLine.length();
	
	for (int i = 0; i < len - 2; i ++) {
	    if (aLine.charAt(i) == '1') {
		if (aLine.charAt(i + 1) == '0' &&
		    aLine.charAt(i + 2) == '0') {
		    result = true;
		    break;
		} else {
		    i = i + 2;
		    continue;
		}
	    }
	}
	return result;
    }

    /**
     * Method for reading header lines.
     * Sets parseState to 2 when the full header has been read (all header lines).
     */
    private void readHeaderLine() throws ProtocolException {
	
	int lf = 0;
	if (interim) {
	    interimEnd = position;
	}
	while (position < limit) {
	    int ch = buffer[position];
	    
	    if (lf != 0) {
		if (ch != ' ' && ch != '\t') {
		    
		    if (ch == '\r') {
			position = position + 2;
			parseState = 2;
			if (interim) {
			    parseState = 0;
			    interim = false;
			}
			bodyStartsAt = position;
			break;
		    } else
		    if (ch == '\n') {
			position++;
			parseState = 2;
			if (interim) {
			    parseState = 0;
			    interim = false;
			}
			
			bodyStartsAt = position;
			break;
		    } else {
			position--;           // full header line lenght known
			break;
		    }
		} else {
		    lf = 0;
		}
	    }
	    if (ch == '\n') {
		lf = 1;
	    }
	    position++;
	    // read more data when only one byte is left
	    if (position == limit - 1) {
		int newRead = -1;
		try {
		    newRead = inputStream.read(buffer, limit, buffer.length - limit);
		} catch (IOException ee) {}
		if (newRead > 0) {
		    limit = limit + newRead;
		}
	    }
	}	

        //we are parsing interim response, ignore everything untill
	//next Status line apears
	if (interim && position == interimEnd + 1) {
	    position++;
	    parseState = 0;
	    interim = false;
	}
	    

	// parse header line data
	if (position <= limit) {                          // full line was read
	    if(!connection.parseHeaderLine(new String(buffer, segmentStart, position - segmentStart ))) {
		    // header line parse failed
		savedHeaderBytes = new byte[position - segmentStart];
		System.arraycopy(buffer, segmentStart, savedHeaderBytes, 0, 
				 position - segmentStart);
		
		segmentStart = position;

		if (parseState == 2) {
		    skipLineEnd  = false;
		} else {
		    skipLineEnd  = true;
		}
		
		throw new ProtocolException("Header line parse failed.");
	    }
	    
	    segmentStart = position;
	    
	    if (parseState == 2) {
		skipLineEnd  = false;
	    } else {
		skipLineEnd  = true;
	    }
	}
    }

    private byte[] gunzip(GZIPInputStream aGStream) {
	byte[] data = new byte[session.READBUFFERSIZE];

	int n = 100;
	int total = 0;
	int inCorrectCount = 0;
	while (n >= 0 && inCorrectCount < 2) {
	    if (data.length - total == 0) {
		    int largerLength = data.length * 2;
		    if (largerLength <= 0 || !MemoryManager.getInstance().canAllocate(largerLength)) {
			break;
		    }
		    byte[] larger = new byte[largerLength];
		    System.arraycopy(data, 0, larger, 0, data.length);
		    data = larger;
	    }
	    try {
		n = aGStream.read(data, total, data.length - total);
	    } catch (Throwable e) {
		// just exit; the last read count must not be added again
		n = 0;
		inCorrectCount = 2;
	    }
	    if (n > 0) {
		total += n;
	    } else if (n == 0){
		inCorrectCount ++;
	    }
	}
	
	byte[] result = new byte[total];
	System.arraycopy(data, 0, result, 0, result.length);
	return result;
    }

    private void setBody(byte[] body) {
	buffer = body;
	contentLength = body.length;
	bodyBytesRead = body.length;
	position = 0;
	limit = body.length;
    }

    private byte[] readBody(InputStream stream, int contentLength) {
	byte[] data = new byte[Math.min(contentLength, session.READBUFFERSIZE)];
	int n = 0;
	int total = 0;
	int inCorrectCount = 0;
	while (n >= 0 && total < contentLength && inCorrectCount < 2) {
	    if (data.length - total == 0) {
		    int largerLength = (int) Math.min((long) data.length * 2, (long) contentLength);
		    byte[] larger = new byte[largerLength];
		    System.arraycopy(data, 0, larger, 0, data.length);
		    data = larger;
	    }
	    try {
		n = stream.read(data, total, data.length - total);
	    } catch (Throwable e) {
		Debug.trace("ice.net.PersistentConnection: " + e);
		// the last read count must not be added again
		n = 0;
	    }
	    if (n > 0) {
		total += n;
	    } else if (n == 0){
		inCorrectCount ++;
	    }
	}
	
	byte[] result = new byte[total];
	System.arraycopy(data, 0, result, 0, result.length);
	return result;
    }
	   

}
