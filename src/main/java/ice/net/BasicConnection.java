/*
 * Writes an HTTP request over a socket, then reads the response into an 8192-byte buffer, parsing
 * the status and header lines with a small state machine (0 status line, 1 header lines, 2 headers
 * done). The body bytes after the headers are handed to an input stream created by the connection
 * manager. Chunked bodies go through a ChunkDecoderInputStream that starts on the buffered bytes
 * and continues from the socket, and gzip bodies are read whole, inflated in memory and swapped in
 * as the buffer. getInputStream must run before read, because it sets the chunked mode,
 * contentLength and bytesRead that read depends on.
 */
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

/* Connection over a socket that writes an HTTP request and reads the response,
 * parsing the status and header lines and decoding chunked and gzip content. */

class BasicConnection implements Connection {
   HttpSession session = null;
   private Socket socket;
   private InputStream inputStream;
   private OutputStream outputStream;
   private boolean connected;
   /**
    * Raw response bytes: position is the scan cursor, limit is the end of the filled bytes and
    * lineStart is the start of the line not yet parsed.
    */
   private byte[] buffer = null;
   private int position = 0;
   private int limit = 0;
   private int lineStart = 0;
   private int state = 0;
   /**
    * Set after each parsed line so its CR and LF are consumed before the next line is scanned.
    */
   private boolean skipLineEnd = false;
   
   private ChunkDecoderInputStream chunkedStream = null;
   private Vector chunkBuffers = null;
   private HttpURLConnection httpConnection;
   private CachedInputStream cachedStream;
   private CacheManager cacheManager;
   private int headerOffset = 0;
   private int keyOffset = 0;
   private boolean chunked;
   private boolean active = true;
   private int chunkStart;
   private int chunkEnd;
   /**
    * True while this instance holds a slot in the ConnectionManager count; it is tested and
    * cleared under lock so that close, disconnect and finalize release the slot at most once
    * between them.
    */
   private boolean counted = false;
   private Object lock = new Object();
   private Object outLock = new Object();
   private Object headerLock = new Object();
   /**
    * Holds the buffer bytes up to a rejected status line; when it is set and a header line also
    * fails, the whole buffer is returned as the body.
    */
   private byte[] rejectedStatus = null;
   private byte[] rejectedHeader = null;
   /**
    * Set after a status line containing 100; the blank line that ends its headers sends parsing
    * back to state 0 for the real status line.
    */
   private boolean continueExpected = false;
   private boolean hasRead = false;
   /**
    * contentLength stays 0 when the header is missing or unparsable, and read treats that as an
    * unknown length.
    */
   private int contentLength = 0;
   private int bytesRead = 0;
   private int continueMark = -1;
   /**
    * Count from the first read of decoded chunked data, which can be -1 when there is no body.
    */
   private int prefetched = 0;
   private boolean gzipEncoded = false;
   
   /**
    * The 8192-byte check happens before the buffer is created, and the connection is counted only
    * after that, so a constructor that throws leaves the count unchanged.
    */
   BasicConnection(CacheManager cacheManager, Socket socket, HttpSession session) throws IOException {
      this.session = session;
      if (this.session.memoryManager == null) {
        this.session.memoryManager = MemoryManager.getInstance();
      }
      
      if (!this.session.memoryManager.canAllocate(8192)) {
        throw new ICEException(2, 2, 2);
      }
      
      buffer = new byte[8192];
      ConnectionManager.allocateInstance();
      counted = true;
      this.cacheManager = cacheManager;
      this.socket = socket;
      this.inputStream = this.socket.getInputStream();
      this.outputStream = this.socket.getOutputStream();
      connected = true;
   }

   public void close() throws IOException {
      // Cleared first so the header loop in getInputStream stops reading from the socket.
      connected = false;
      synchronized(lock) {
         if (counted) {
            counted = false;
            ConnectionManager.freeInstance();
         }
      }
      socket.close();
   }
   
   public void finalize() {
      synchronized(lock) {
         if (counted) {
            counted = false;
            ConnectionManager.freeInstance();
         }
      }
   }

   public void disconnect() throws IOException {
      synchronized(lock) {
         if (counted) {
            counted = false;
            ConnectionManager.freeInstance();
         }
      }
      socket.close();
      connected = false;
   }
   

   /**
    * Without chunking, the stream ends once a positive bytesRead equals contentLength. For
    * example, with contentLength 500 and 200 bytes already buffered after the headers, later reads
    * totalling 300 bytes make the next call disconnect and return -1.
    */
   public int read(byte[] buffer, int offset, int length) throws IOException {
      if (!chunked) {
         try {
            if ((bytesRead > 0) && (bytesRead == contentLength)) {
               disconnect();
               return -1;
            }
            
            int i = inputStream.read(buffer, offset, length);
            bytesRead += i;
            return i;
         }
         catch (Exception e) {
            // a body cut short is the reader's error, not its end
            disconnect();
            throw e;
         }
      }
      else {
         return chunkedStream.read(buffer, offset, length);
      }
   }
   
   /**
    * Repeated calls return the stream already built, so the request is written only once.
    */
   public InputStream getInputStream(HttpURLConnection httpConnection) throws IOException {
      this.httpConnection = httpConnection;
      cacheManager = httpConnection.getInstanceCacheManager();
      if (cachedStream != null) {
         return cachedStream;
      }

      httpConnection.writeHTTPRequest(outputStream);

      while (state != 2) {
         // A full buffer has its unfinished line moved to the front. With lineStart 8000, 192
         // bytes move, and position and limit both become 192.
         if (position == buffer.length) {
            System.arraycopy(buffer, lineStart, buffer, 0, position - lineStart);
            position = buffer.length - lineStart;
            lineStart = 0;
            limit = position;
         }
         int n = 0;
         try {
            if (connected) {
               n = inputStream.read(buffer, limit, buffer.length - limit);
            }
         }
         catch  (IOException ioe) {
            n = -1;
         }
         // End of data or a read error before the headers finish gives null instead of a stream.
         if (n <= 0) {
            return null;
   	   }
         else {
            limit += n;
         }
         while (position < limit && state != 2) {
            if (skipLineEnd) {
              if (buffer[position] == '\r') {
                  position++;
               }
               if (position < limit && buffer[position] == '\n') {
                  position++;
               }
               // The flag stays set when the terminator ends the buffered bytes, so a LF that
               // arrives in the next read is still skipped.
               if (position < limit) {
                  skipLineEnd = false;
               }
            }
            else if (state == 0) {
               try {
                  readStatusLine();
               }
               catch (ProtocolException e) {
               }
            }
            else if (state == 1) {
               try {
                  readHeaderLine();
               }
               catch (ProtocolException e) {
                  // When both the status line and a header line fail, the response is not parsed
                  // as HTTP: it is marked uncachable, typed as HTML, and the buffer from offset 0
                  // becomes the body.
                  if (rejectedStatus != null) {
                     //just make this connection uncachable
                     this.httpConnection.parseHeaderLine("Cache-Control:no-cache");
                     //see if we can type it
                     this.httpConnection.parseHeaderLine("Content-Type:text/html");
                     cachedStream = HttpURLConnection.getConnectionManager().createInputStream(httpConnection, cacheManager, this, buffer, 0, limit);
                     return cachedStream;
                  }
               }
            }
         }
      }

	  
// get header information for connection
      String lengthValue = httpConnection.getHeaderField("Content-length");
      if (lengthValue != null) {
         try {
            this.contentLength = Integer.parseInt(lengthValue);
         }
         catch (Exception e) {
           System.out.println("Debug : basicconnection " + e);
         }
      }
      
      if (session.verboseHeaders || session.reportAll) {
         Debug.trace("\n Headers for url "+httpConnection.getURL());
         for (int i = 0; i < httpConnection.getHeaderCount(); i++) {
            Debug.trace(httpConnection.getHeaderFieldKey(i)+"  "+httpConnection.getHeaderField(i));
         }
         
      }
	  
	  String key = "";
      int nHeaderFields = 0;
      byte[] prefetch = null;
	  
      // Header keys are read by index until one is null, and the scan stops at the first
      // Transfer-Encoding of chunked.
      while (key != null && !chunked) {
         key = httpConnection.getHeaderFieldKey(nHeaderFields);
         if (key != null && key.equalsIgnoreCase("Transfer-Encoding")) {
            String value = httpConnection.getHeaderField(nHeaderFields);
            if (value != null && value.equalsIgnoreCase("chunked")) {
               chunked = true;
               chunkStart = position;
               chunkEnd = limit;
               if (chunkBuffers == null) {
                  chunkBuffers = new Vector(1);
               }
               else {
                  chunkBuffers.removeAllElements();
               }
               chunkBuffers.addElement(buffer);
               chunkedStream = new ChunkDecoderInputStream(chunkBuffers, chunkStart, chunkEnd - chunkStart, inputStream);
			   //check if we received any of content separate from headers
			   prefetch = new byte[1000];
			   // Reads up to 1000 decoded bytes ahead so that data arriving with the headers
			   // reaches the cached stream.
			   this.prefetched = chunkedStream.read(prefetch, 0, prefetch.length);
			   
            }
         }
         nHeaderFields++;
      }
	  
        // Any header whose value is gzip, whatever its key, marks the body as compressed.
        for (int i = 0; i < this.httpConnection.getHeaderCount(); i++) {
			if ("gzip".equalsIgnoreCase(httpConnection.getHeaderField(i))) {
			  gzipEncoded = true;
			}
		}
		if (!chunked) {
		  if (! gzipEncoded) {
			// Bytes already buffered after the headers count toward contentLength.
			bytesRead = limit - position;	  
			cachedStream = HttpURLConnection.getConnectionManager().createInputStream(httpConnection, cacheManager, this, buffer, position, limit - position);
		   }
		  else {
			  ByteArrayInputStream binput = null;
			  // When the body is not fully buffered, the buffered part and the rest of the socket
			  // data are chained and inflated. With contentLength 1000 and 300 bytes buffered,
			  // readBytes asks for 700; with an unknown length it reads until the stream ends.
			  if (this.contentLength <= 0 || limit - position < this.contentLength) {
				  if (limit > position) {
					binput = new ByteArrayInputStream(buffer, position, limit - position);
				  }
				  int nRead = this.contentLength > 0 ? this.contentLength - (limit - position) : Integer.MAX_VALUE;
				  byte[] newBuffer = readBytes(inputStream, nRead);
				  ByteArrayInputStream binput2 = new ByteArrayInputStream(newBuffer);
				  InputStream gzipSource;
				  if (binput != null) {
					  gzipSource = new SequenceInputStream(binput, binput2);
				  }
				  else {
					gzipSource = binput2;  
				  }

				  // resetBuffer sets contentLength to the inflated length, so bytesRead below
				  // matches it and read ends the stream.
				  resetBuffer(gunzip(new GZIPInputStream(gzipSource)));
				  gzipEncoded = false;
			  }
			  else {
				ByteArrayInputStream gzipBinput = new ByteArrayInputStream(buffer, position, limit - position);
				resetBuffer(gunzip(new GZIPInputStream(gzipBinput)));
				gzipEncoded = false;
			 }
		   bytesRead = limit - position;
		   cachedStream = HttpURLConnection.getConnectionManager().createInputStream(httpConnection, cacheManager, this, buffer, position, limit - position);			   
	   	  }
		}
		else {//chunked
			// Collects every decoded chunk, starting with the prefetched bytes and doubling the
			// array when it fills, until the chunk stream returns a negative count. Zero-length
			// reads just loop again.
			if (gzipEncoded) {
				byte[] fullBuffer = null;
				int n = 0;
				if (prefetch != null && this.prefetched > -1) {
					int bufLen = session.READBUFFERSIZE;
					if (this.prefetched > bufLen) {
						bufLen = this.prefetched;
					}
					fullBuffer = new byte[bufLen];
					System.arraycopy(prefetch, 0, fullBuffer, 0, this.prefetched);
					n = this.prefetched;
				}
				else {			
					fullBuffer = new byte[session.READBUFFERSIZE];
				}
				int i = 100;
				int total = n;
				while (i > -1) {			
					if (n == fullBuffer.length) {
						byte[] temp = fullBuffer;
						fullBuffer = new byte[fullBuffer.length*2];
						System.arraycopy(temp,0,fullBuffer,0,temp.length);
					}
					i = chunkedStream.read(fullBuffer, n, fullBuffer.length - n);					
					if (i > 0) {
						 n += i;
						 total += i;
					}
				}
				byte[] compressed = new byte[total];				
				System.arraycopy(fullBuffer,0,compressed,0,compressed.length);
				ByteArrayInputStream fullStream = new ByteArrayInputStream(compressed);
				
				// an empty body has no gzip header to read
				resetBuffer(total == 0 ? compressed : gunzip(new GZIPInputStream(fullStream)));
				gzipEncoded = false;
				// Clearing chunked makes read use the plain path, where bytesRead equal to
				// contentLength ends the stream.
				chunked = false;
				bytesRead = limit - position;
				cachedStream = HttpURLConnection.getConnectionManager().createInputStream(httpConnection, cacheManager, this, buffer, position, limit - position);			   
				return cachedStream;
			}
			// Only the prefetched decoded bytes seed the stream. The rest of the body comes
			// through read from chunkedStream, and a prefetch count of -1 is taken as zero bytes.
			int len = 0;
			if (prefetch != null) {
				len = Math.max(this.prefetched, 0);
			}
			cachedStream = HttpURLConnection.getConnectionManager().createInputStream(httpConnection, cacheManager, this, prefetch, 0, len);
		}
		return cachedStream;
   }
   
   

   /**
    * The socket comes in through the constructor, so there is nothing to wait for and setSocket
    * does nothing.
    */
   public boolean awaitingSocketCreation() {
      return false;
   }
   
   public void setSocket(Socket socket) throws IOException {
   }
   
	/**
	 * Scans to the first CR or LF. If none is buffered yet, state stays 0 and the scan resumes
	 * after the next read. On success and on failure alike it moves to state 1 with the terminator
	 * left to skip.
	 */
	private void readStatusLine() throws ProtocolException {
		while (position < limit && (buffer[position] != '\n' && buffer[position] != '\r')) {
			position++;
		}
      
		if (position < limit) {
			try {
				String line = new String(buffer, lineStart, position - lineStart); 
				httpConnection.parseStatusLine(line);
            if (isContinueStatus(line)) {
              continueExpected = true;
            }
			}
			catch (ProtocolException e) {
				rejectedStatus = new byte[position];
				System.arraycopy(buffer, 0, rejectedStatus, 0, position);
				lineStart = position;
				skipLineEnd = true;
				state = 1;
				throw new ProtocolException("Status line parse failed.");
			}
			lineStart = position;
			skipLineEnd = true;
			state = 1;
		}
	}
   
   /**
    * Lines under 10 characters never match. A 1 not followed by 00 skips two more characters. In
    * HTTP/1.1 100 Continue, the 1 at index 5 is followed by a dot, the scan jumps past it, and the
    * 100 at index 9 matches.
    */
   private boolean isContinueStatus(String line) {
      if (line.length() < 10) {
         return false;
      }
      int n = line.length();
      for (int i = 0; i < n-2; i++) {
        if (line.charAt(i) == '1') {
           if (line.charAt(i+1) == '0' && line.charAt(i+2) == '0') {
              return true;
           }
           else {
              i += 2;
           }
        }
      }
      return false;
   }
	/**
	 * Scans one logical header line, joining continuation lines that start with a space or tab. A
	 * line break followed by another CR or LF ends the headers (state 2, or state 0 after a 100
	 * response). A break followed by any other byte steps back so position rests on that LF.
	 */
	private void readHeaderLine() throws ProtocolException {
	  boolean lastWasNewline = false;
     if (continueExpected) {
        continueMark = position;
     }
     while (position < limit) {
		byte b = buffer[position];
        if (lastWasNewline) {
           if (b == ' ' || b == '\t') {
              lastWasNewline = false;
           }
           else if (b == '\r') {
              // A CR here is taken as the start of CR LF, so both bytes are passed over.
              position += 2;
              state = 2;
				  if (continueExpected) {
					 state = 0;
					 continueExpected = false;
				  }
              break;
           }
           else if (b == '\n') {
              position++;
              state = 2;
				  if (continueExpected) {
					 state = 0;
					 continueExpected = false;
				  }
              break;
           }
           else {
              position--;
              break;
           }
        }
        if (b == '\n') {
           lastWasNewline = true;
        }
        position++;
		// When the scan reaches the second-to-last buffered byte, more socket data is read so the
		// look-ahead after a newline has a byte to test.
		if (position == limit - 1) {
			int newRead = -1;
			try {
				newRead = inputStream.read(buffer, limit, buffer.length - limit);
			}
			catch  (IOException ioe) {
			}
			if (newRead > 0) {
				limit += newRead;
			}
		}
     }
     // When a 100 response is pending and the scan moved exactly one byte past continueMark, one
     // more byte is skipped and status parsing resumes.
     if (continueExpected && (position == continueMark + 1)) {
         position++;
         state = 0;
         continueExpected = false;
     }
     if (position <= limit) {
   	   // A rejected line is kept in rejectedHeader and skipped, and the exception lets
   	   // getInputStream fall back when the status line also failed.
   	   if (!httpConnection.parseHeaderLine(new String(buffer, lineStart, position - lineStart))) {
   		   rejectedHeader = new byte[position - lineStart];
   		   System.arraycopy(buffer, lineStart, rejectedHeader, 0, position - lineStart);
   		   lineStart = position;
   		   if (state == 2) {
   			   skipLineEnd = false;
   		   }
           else {
   			   skipLineEnd = true;
   		   }
   		   throw new ProtocolException("Header line parse failed.");
   	   }
   	   lineStart = position;
       // After the closing blank line there is no terminator left to skip.
       if (state == 2) {
   	     skipLineEnd = false;
       }
       else {
   	     skipLineEnd = true;
       }
     }
	}
   
   /**
    * Inflates into an array that starts at READBUFFERSIZE and doubles when full. It stops on a
    * negative read, on two zero-length reads or on any exception, and returns the bytes gathered
    * so far, so a damaged stream yields its readable prefix.
    */
   private byte[] gunzip(GZIPInputStream gunzip) {
	  byte[] fullBuffer = new byte[session.READBUFFERSIZE];
	  int i = 100;
	  int n = 0;
	  int count = 0;
	  while (i >= 0 && count < 2) {
	    if (fullBuffer.length - n == 0) {
	      byte[] temp = fullBuffer;
	      fullBuffer = new byte[fullBuffer.length*2];
	      System.arraycopy(temp,0,fullBuffer,0,temp.length);
	    }
	    try {
		  i = gunzip.read(fullBuffer, n, fullBuffer.length - n);
        }
        catch (Throwable t) {
		  // the last read count must not be added again
		  i = 0;
		  count = 2;
		}
	    if (i > 0) {
		    n += i;
	    }
	    else if (i == 0) {
		    count++;
	    }
	  }
	  byte[] result = new byte[n];
	  System.arraycopy(fullBuffer,0,result,0,n);
	  return result;
   }

   private void resetBuffer(byte[] newBuffer) {
      buffer = newBuffer;
      contentLength = newBuffer.length;
      position = 0; 
      limit = newBuffer.length;//gziped data length already known...
   }   

	/**
	 * Reads at most nBytes. The array starts at the smaller of nBytes and READBUFFERSIZE and grows
	 * by its own length but never past nBytes: if READBUFFERSIZE were 256 and nBytes 700, the
	 * sizes would be 256, 512 and 700. It stops at end of stream, at nBytes, or after two zero
	 * counts, and an exception counts as one.
	 */
	private byte[] readBytes(InputStream in, int nBytes) {
	  byte[] fullBuffer = new byte[Math.max(0, Math.min(nBytes, session.READBUFFERSIZE))];
	  int i = 0;
	  int n = 0;
	  int count = 0;
	  while (i >= 0 && n < nBytes && count < 2) {
		 if (fullBuffer.length - n == 0) {
			byte[] temp = fullBuffer;
			int grow = Math.max(temp.length, 1);
			int newLength = (nBytes - temp.length > grow) ? temp.length + grow : nBytes;
			fullBuffer = new byte[newLength];
			System.arraycopy(temp,0,fullBuffer,0,temp.length);
		 }
		 try {
		   i = in.read(fullBuffer, n, fullBuffer.length - n);
		 }
		 catch (Throwable t) {
		   Debug.trace("ice.net.PersistentConnection: "+t);
		   // the last read count must not be added again
		   i = 0;
		 }
		
		 if (i > 0) {
			 n += i;
		 }
		 else if (i == 0) {
			 count++;
		 }
	  }
	  byte[] result = new byte[n];
	  System.arraycopy(fullBuffer,0,result,0,n);
	  return result;
   }
   
}
