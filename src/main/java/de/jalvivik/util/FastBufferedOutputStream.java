package de.jalvivik.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A buffered OutputStream without the locking of BufferedOutputStream; for use by one thread.
 */
public class FastBufferedOutputStream extends OutputStream {
	private final OutputStream out;
	private final byte[] buf = new byte[8192];
	private int count;
	
	public FastBufferedOutputStream(OutputStream out) {
		this.out = out;
	}
	
	@Override
	public void write(int b) throws IOException {
		if (count == buf.length) {
			flushBuffer();
		}
		buf[count++] = (byte) b;
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Writing out what is buffered first keeps the bytes in order.
		if (len >= buf.length) {
			// Too large to buffer: write what is buffered, then the data directly.
			flushBuffer();
			out.write(b, off, len);
			return;
		}
		// For example, with count 8000 and len 500 only 192 bytes are free, so the buffer is
		// written first and the copy starts at 0.
		if (len > buf.length - count) {
			flushBuffer();
		}
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}
	
	/**
	 * Writes the buffer, then flushes the underlying stream.
	 */
	@Override
	public void flush() throws IOException {
		flushBuffer();
		out.flush();
	}
	
	@Override
	public void close() throws IOException {
		try {
			flush();
		} finally {
			// The underlying stream is closed even when flush throws.
			out.close();
		}
	}
	
	private void flushBuffer() throws IOException {
		if (count > 0) {
			out.write(buf, 0, count);
			count = 0;
		}
	}
}
