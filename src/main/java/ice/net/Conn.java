/*
 * Sends an HTTP request over a socket and parses the response head before handing out the body.
 * getInputStream writes the request, then reads into a 64 KB buffer and runs a state machine,
 * handleStatusLine then handleHeaderLine, that passes each line to the HttpURLConnection. The
 * bytes left after the headers, with the socket stream, go into a MyInputStream that later calls
 * get back. parsePos, dataEnd and segmentStart index this shared buffer across the methods.
 */
package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class Conn {
    private Socket socket;
    private InputStream input;
    private OutputStream output;
    private boolean open;

    private byte[] buffer = new byte[65536];
    private int parsePos = 0;
    private int dataEnd = 0;
    private int segmentStart = 0;
    private int state = 0;

    private boolean skippingLineEnd = false;

    private HttpURLConnection connection;
    private MyInputStream stream;

    private int scratchA = 0;
    private int scratchB = 0;

    Conn(Socket sock) throws IOException {
	this.socket = sock;

	input = this.socket.getInputStream();
	output = this.socket.getOutputStream();

	open = true;
    }


    synchronized void disconnect(HttpURLConnection connection) throws IOException {
	socket.close();
	open = false;
    }


    synchronized InputStream getInputStream(HttpURLConnection connection) throws IOException {
	this.connection = connection;
	if (stream != null) { return stream; }

	connection.writeHTTPRequest(output);

	// state 0: status line, 1: header lines, 2: headers done
	while(state != 2) {
	    // With the buffer full, the unparsed segment is moved to the front so the next read has
	    // room.
	    if (parsePos == buffer.length) {
		System.arraycopy(buffer, segmentStart, buffer, 0, parsePos-segmentStart);
		parsePos = buffer.length - segmentStart;
		segmentStart = 0;
		dataEnd = parsePos;
	    }

	    int numberRead = 0;

	    try {
		if (open) {
		    numberRead = input.read(buffer, dataEnd, buffer.length-dataEnd);
		}
	    } catch (IOException e) { numberRead=-1; }

	    // End of stream, a read error or a closed connection all give null instead of a stream.
	    if (numberRead <= 0) {  return null; }

	    dataEnd += numberRead;

	    while(parsePos < dataEnd && state != 2) {
		if (skippingLineEnd) {
		    if (buffer[parsePos] == '\r') { parsePos++; }
		    if (parsePos < dataEnd && buffer[parsePos] == '\n') { parsePos++; }
		    if (parsePos < dataEnd) { skippingLineEnd = false; }
		}
		else if(state == 0) {
		    handleStatusLine();
		}
		else if(state == 1) {
		    handleHeaderLine();
		}
	    }
	}

	stream = new MyInputStream(input, buffer, parsePos, dataEnd-parsePos);

	return stream;
    }

    /**
     * If no CR or LF is buffered yet, parsePos stays at dataEnd and the next outer read goes on
     * with the same line.
     */
    private void handleStatusLine() {
	while(parsePos < dataEnd) {
	    if (buffer[parsePos] == '\n' || buffer[parsePos] == '\r') { break; }
	    parsePos++;
	}

	if (parsePos < dataEnd) {
	    try {
		connection.parseStatusLine(new String (buffer, segmentStart, parsePos-segmentStart));
	    } catch(Exception e){ e.printStackTrace(); }

	    segmentStart = parsePos;

	    skippingLineEnd = true;
	    state = 1;
	}
    }

    private void handleHeaderLine() {
	byte thisChar;
	boolean potentialEnd = false;

	while(parsePos < dataEnd) {
	    // with one byte left more is read first, so a line and its end are taken whole
	    if (parsePos == dataEnd - 1) {
		// Math.max keeps an end-of-stream -1 from shrinking dataEnd.
		try { dataEnd += Math.max(0, input.read(buffer, dataEnd, buffer.length - dataEnd)); } catch (IOException e) {}
	    }
	    thisChar = buffer[parsePos];

	    if (potentialEnd) {
		// a line starting with space or tab continues the previous header
		if(thisChar != ' ' && thisChar != 9) {
		    if (thisChar == '\r') {
			parsePos += 2;
			state = 2;
			break;
		    }
		    else if (thisChar == '\n') {
			parsePos += 1;
			state = 2;
			break;
		    }

		    // Any other character starts a new header, so the position steps back to the LF and
		    // the line end is skipped on the next call.
		    parsePos--;
		    break;
		}
		potentialEnd = false;
	    }

	    if (thisChar == '\n') { potentialEnd = true; }

	    parsePos++;
	}

	if (parsePos <= dataEnd) {
	    connection.parseHeaderLine(new String (buffer, segmentStart, parsePos-segmentStart));

	    segmentStart = parsePos;

	    if(state == 2) { skippingLineEnd = false; }
	    else { skippingLineEnd = true; }
	}
    }
}
