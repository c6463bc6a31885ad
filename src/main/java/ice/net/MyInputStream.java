/*
 * Presents bytes already held in a buffer, count of them from pos, ahead of the rest of an
 * underlying stream. Once the buffered bytes are used up the buffer is dropped and every call
 * passes straight to the wrapped stream.
 */
package ice.net;

import java.io.IOException;
import java.io.InputStream;

class MyInputStream extends InputStream {
    private InputStream in;
    private byte[] buffer;
    private int pos;
    private int count;

    MyInputStream(
        InputStream in,
        byte[] buffer,
        int pos,
        int count) {
        this.in = in;
        this.buffer = buffer;
        this.pos = pos;
        this.count = count;
    }

    public synchronized int available() throws IOException {
        // While buffered bytes remain, only those are reported, not what the wrapped stream holds.
        if (buffer != null)
            return count;
        else
            return in.available();
    }
    public synchronized void close() throws IOException {
        buffer = null;
        in.close();
    }
    public synchronized int read() throws IOException {
        if (buffer != null) {
            byte b = buffer[pos++];
            count--;
            if (count <= 0)
                buffer = null;
            // Masking gives 0 to 255, so a 0xFF byte returns 255 rather than the end-of-stream
            // value -1.
            return b & 0xff;
        } else
            return in.read();
    }
    public synchronized int read(
        byte[] array,
        int offset,
        int length)
        throws IOException {
        int readSoFar = 0;
        if (buffer != null) {
            // Example: 10 buffered and 4 asked for gives 4 from the buffer, leaving 6.
            if (length < count) {
                System.arraycopy(buffer, pos, array, offset, length);
                pos += length;
                count -= length;
                return length;
            } else {
                System.arraycopy(buffer, pos, array, offset, count);
                offset += count;
                length -= count;
                buffer = null;
                readSoFar = count;
            }
        }
        int read = in.read(array, offset, length);
        // At end of stream the buffered bytes still count, so 3 is returned instead of -1.
        if (read < 0 && readSoFar > 0)
            return readSoFar;
        if (read >= 0)
            read += readSoFar;
        return read;
    }
}
