/*
 * Decodes an HTTP chunked transfer body into plain data bytes. The constructor takes bytes already
 * buffered (the vector's first array, from offset for length bytes) and the socket stream for the
 * rest. read hands out one decoded chunk at a time and keeps what didn't fit the caller's array as
 * pending. readChunk asks findChunkEnd to parse the size line at chunkStart, then either copies
 * the chunk data or grows and refills the buffer through compact, fill and readInto until the
 * chunk is whole. A zero-size or invalid size line ends the stream.
 */
package ice.net;

import ice.debug.Debug;
import ice.util.Defs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class ChunkDecoderInputStream {

    /**
     * Index of the next unparsed byte in buffer: the start of a size line, or two bytes before it
     * while the CRLF after chunk data is being skipped.
     */
    private int     chunkStart;
    /**
     * One past the last valid byte in buffer; bytes from chunkStart up to here are buffered but
     * not yet consumed.
     */
    private int     bufferEnd;
    /**
     * Set by findChunkEnd when it can't go on with what is buffered; this flag and chunkComplete
     * each end the readChunk loop.
     */
    private boolean bufferFull;
    private boolean chunkComplete = false;
    /**
     * Set on a zero-size or invalid size line; from then on readChunk returns null, so read
     * returns -1.
     */
    private boolean lastChunk = false;
    private byte[]  buffer = null;
    private InputStream in;
    private Object  lock = new Object();

    /**
     * Leftover of the last decoded chunk that didn't fit the caller's array, served from
     * pendingOffset before any new chunk is parsed.
     */
    private byte []  pending = null;
    private int      pendingLength = -1;
    private int      pendingOffset = -1;

    private boolean  dumpChunks = Defs.sysPropertyBoolean("ice.net.debug.dumpchunked", false);
    /**
     * Holds the length of the last chunk read; it is only printed in the chunk-error traces.
     */
    int lastReadChunkNumber = -1;
    FileOutputStream fos = null;

    public ChunkDecoderInputStream(Vector chunks, int offset,
                                   int length, InputStream in){

        // Only the first array of the vector is used, as the initial buffer.
        buffer = (byte[]) chunks.elementAt(0);
        chunkStart = offset;

        bufferEnd = chunkStart + length;
        this.in = in;

	if (dumpChunks) {
	    try {
		System.out.println("Trying to log to " + this.toString());
		fos = new FileOutputStream(this.toString());
		if (length != 0) {
		    fos.write(buffer, offset, length);
		}
	    }
	    catch (Throwable t) {
		System.out.println("Error during logging: " + t);
		fos = null;
	    }
	}
    }


    public int read() {

        System.out.println("CDIP: AIEE!");
        return -1;

    }

    /**
     * A pending leftover is served first, and nothing else is read in the same call. For example,
     * a 10-byte chunk read with reqLength 4 returns 4, then 4, then 2.
     */
    public int read(byte [] b, int offset, int reqLength) throws IOException {

        if(pending != null){
            if(pendingLength <= reqLength){
                System.arraycopy(pending, pendingOffset, b, offset, pendingLength);
                int retval = pendingLength;
                pending = null;
                pendingOffset = -1;
                pendingLength = -1;
                return retval;
            }
            else{
                System.arraycopy(pending, pendingOffset, b, offset, reqLength);
                pendingOffset += reqLength;
                pendingLength -= reqLength;
                return reqLength;
            }
        }
        else{
            // Returns null once the last chunk is reached or the stream ends, which becomes -1
            // here.
            byte [] out = readChunk();
            if(out == null){ return -1; }
            lastReadChunkNumber = out.length;

            if(out.length <= reqLength){
                System.arraycopy(out, 0, b, offset, out.length);
                return out.length;
            }
            else{
                System.arraycopy(out, 0, b, offset, reqLength);
                pending = out;
                pendingOffset = reqLength;
                pendingLength = out.length - reqLength;
                return reqLength;
            }

        }

    }

    private byte [] readChunk() throws IOException{

        if(lastChunk){ return null; }

        int val = 0;
        int numRead = 0;
        bufferFull = false;
        chunkComplete = false;

        int [] range = new int[2];

        // Each pass parses the size line at chunkStart. Then it returns the data if the chunk is
        // fully buffered, or reads more and tries again.
        while(!chunkComplete && !bufferFull){

            val = findChunkEnd(chunkStart, bufferEnd, range);

            // A zero-size chunk ends decoding; any trailer after it is left unread.
            if(lastChunk){ return null; }

            // A positive val is how many bytes are buffered past this chunk's data, and 0 with
            // chunkComplete means the data ends exactly at bufferEnd.
            if(val > 0 || (val == 0 && chunkComplete)){

                byte [] retval = new byte[range[1]-range[0]];

		System.arraycopy(buffer, range[0], retval, 0, range[1]-range[0]);
                chunkStart = range[1];

                numRead = 0;

                // top up the buffer without blocking when little data is left
                if(bufferEnd - chunkStart < 100){
                    // Non-blocking: readInto returns -2 at once if the stream has nothing
                    // available, and the result is not used.
                    numRead = readInto(16000, false);
                    if(numRead <= 0){
                    }
                }

                // skip the CRLF that ends the chunk data
                chunkStart += 2;

                return retval;
            }

	    // val 0 with no flag set means the size line isn't fully buffered yet.
	    if ((val == 0) && (!bufferFull) && (!chunkComplete)) {
		if (chunkStart == bufferEnd) {
		    buffer = new byte[4096];
		    int read = in.read(buffer, 0, 4096);
		    bufferEnd = read;
		    chunkStart = 0;
		    if ((read != -1) && (dumpChunks)) {
			try {
			    fos.write(buffer, 0, read);
			} catch (Throwable t) {}
		    }
		    if (read == -1) { return null; }
		}
		else if (chunkStart - 2 == bufferEnd) {
		    // The previous chunk's data ended exactly at bufferEnd, so skipping its CRLF went two
		    // past the buffered bytes. The buffer is refilled from 0, and chunkStart 2 takes the
		    // first two bytes read as that CRLF.
		    int read = in.read(buffer, 0, buffer.length);
		    if (dumpChunks && (read != -1)) {
			try {
			    fos.write(buffer, 0, read);
			} catch (Throwable t) {}
		    }
		    if (read == -1) { return null; }
		    bufferEnd = read;
		    chunkStart = 2;
		}
		else {
		    // compact throws ArrayIndexOutOfBoundsException when chunkStart has passed bufferEnd;
		    // that is traced, and the fill still runs.
		    try {
			compact();
		    } catch(ArrayIndexOutOfBoundsException e) {
			Debug.trace("Warning! Chunk error found!(A)");
			Debug.trace("\tCE: startindex is " + chunkStart + " lastreadindex is " + bufferEnd);
			Debug.trace("\tCE: val is " + val + " last parsed chunksize is " + lastReadChunkNumber);
		    }
		    numRead = fill(500);
		    if(numRead == -1){ return null; }
		}
	    }

            // A negative val is the number of data bytes the chunk still lacks.
            if(val < 0){
                if(bufferEnd == buffer.length){
                    try {
                        compact();
                    } catch(ArrayIndexOutOfBoundsException e) {
                        Debug.trace("Warning! Chunk error found!(A)");
                        Debug.trace("\tCE: startindex is " + chunkStart + " lastreadindex is " + bufferEnd);
                        Debug.trace("\tCE: val is " + val + " last parsed chunksize is " + lastReadChunkNumber);
                    }

                }
                // Blocks for up to -val bytes; a short read just makes the loop parse again.
                numRead = fill(-val);

                if(numRead == -1){ return null; }
            }

        }


        return null;
    }


    /**
     * Example: buffer "5\r\nhello\r\n" from 0 to 10 gives range 3..8, csize 3 and val -(5 - (10 -
     * 3)) = 2. With bufferEnd 6 instead, val is -(5 - 3) = -2, so two more bytes are needed.
     */
    private synchronized int findChunkEnd(int start, int end, int [] range){

        int val = 0;
        int startIndex = start;
        int oldStart = start;
        int endIndex = end;
        boolean found = false;

        // A single byte can't hold a size line with its CRLF.
        if(startIndex == endIndex - 1){ return 0; }

        if(endIndex > buffer.length){
            bufferFull = true;
            return 0;
        }

        while((!found) && (startIndex < buffer.length - 1) && (startIndex < (endIndex - 1))){
            if(buffer[startIndex] == '\r' && buffer[startIndex+1] == '\n'){
                found = true;
            }
            else{
                ++startIndex;
            }
        }

        // After at least 8 bytes without CRLF, bufferFull is set, so readChunk stops and returns
        // null.
        if(!found){
            if(endIndex - oldStart >= 8){ bufferFull = true; }
            return 0;//continue filling buffer to make sure
        }

        // startIndex now points at the first data byte, and csize is the size line's length with
        // its CRLF.
        startIndex += 2;
        int csize = startIndex - oldStart;

        range[0] = startIndex;

        String hex = new String(buffer, oldStart, startIndex - 2 - oldStart);

        // a chunk extension after ';' is not part of the size
        if(hex.indexOf(';') != -1){ hex = hex.substring(0, hex.indexOf(';')); }
        hex = hex.trim();
        int size = 0;

        try{
            // If the size doesn't parse, size stays 0, so the chunk counts as the last one.
            size = Integer.valueOf(hex, 16).intValue();
        }
        catch(Exception e){
            Debug.trace(e.toString());
        }

        // The bound keeps startIndex + size, and the +2 for the trailing CRLF, from overflowing
        // int.
        if(size < 0 || size > Integer.MAX_VALUE - 2 - startIndex){
            Debug.trace("Invalid chunk size: " + hex);
            lastChunk = true;
            return 0;
        }

        if(size == 0){ lastChunk = true; }

        range[1] = startIndex + size;

        val = ((size - (endIndex - (oldStart + csize))) * -1);

        if(val == 0){
            chunkComplete = true;
        }

        int pos = size + startIndex - 2;

        if (pos > chunkStart - endIndex) {
            return val;
        }

        return oldStart + size  + csize;

    }

    /**
     * Copies the unconsumed bytes from chunkStart to bufferEnd into an array twice the size, so
     * chunkStart becomes 0 and bufferEnd becomes the count kept.
     */
    private void compact(){

        byte [] larger = new byte[buffer.length*2];

        System.arraycopy(buffer, chunkStart, larger, 0, bufferEnd - chunkStart);

        buffer = larger;

        bufferEnd -= chunkStart;
        chunkStart = 0;
    }

    private int fill(int amount) throws IOException{

        return readInto(amount, true);

    }

    /**
     * Reads at most amount bytes into the free space after bufferEnd, doubling the buffer first if
     * it is full. It returns the count read, -1 at end of stream or when the thread is
     * interrupted, or -2 when non-blocking and nothing is available.
     */
    private int readInto(int amount, boolean block) throws IOException{

        int fillAvail = -1;
        int num = amount;

        synchronized(lock){

            // the buffer grows as the data comes, not to the size a chunk announces
            if(bufferEnd == buffer.length){
                compact();
            }
            num = Math.min(num, buffer.length - bufferEnd);

            // available() caps the count, so the read only takes bytes already there.
            if(!block){
                fillAvail = in.available();
                if(fillAvail != 0){
                    if(num > in.available()){
                        num = in.available();
                    }
                    fillAvail = in.read(buffer, bufferEnd, num);

                    if(fillAvail != -1){
                        bufferEnd += fillAvail;
			if (dumpChunks) {
			    try {
				fos.write(buffer, bufferEnd - fillAvail, fillAvail);
			    } catch (Throwable t) {}
			}
                    }
                }
                else{
                    return -2;
                }
            }
            else{
                fillAvail = in.read(buffer, bufferEnd, num);

                if(fillAvail != -1){
                    bufferEnd += fillAvail;
		    if (dumpChunks) {
			try {
			    fos.write(buffer, bufferEnd - fillAvail, fillAvail);
			} catch (Throwable t) {}
		    }
                }
            }

            // Bytes just read stay in the buffer even when -1 is returned here.
            if(Thread.currentThread().isInterrupted()){ return -1; }

            return fillAvail;
        }
    }

}
