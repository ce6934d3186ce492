/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): a buffered input stream
 * that knows its position and can be moved. position() is the offset in the underlying stream
 * (for a FileInputStream, the file offset). position(long) moves inside the buffered bytes,
 * seeks a FileInputStream, or skips forward on any other stream.
 */
package aiur.forge.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public class FastBufferedInputStream extends InputStream {

	private final InputStream is;
	private final FileChannel channel;
	private final byte[] buffer;
	/** Offset in the underlying stream of buffer[0]. */
	private long start;
	private int pos;
	private int limit;

	public FastBufferedInputStream(InputStream is) throws IOException {
		this(is, 8192);
	}

	public FastBufferedInputStream(InputStream is, int bufferSize) throws IOException {
		this.is = is;
		this.buffer = new byte[bufferSize];
		this.channel = is instanceof FileInputStream ? ((FileInputStream) is).getChannel() : null;
		this.start = channel == null ? 0 : channel.position();
	}

	private boolean fill() throws IOException {
		start += limit;
		pos = 0;
		limit = 0;
		int n = is.read(buffer, 0, buffer.length);
		if (n > 0)
			limit = n;
		return limit > 0;
	}

	@Override
	public int read() throws IOException {
		if (pos == limit && !fill())
			return -1;
		return buffer[pos++] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		if (pos == limit && !fill())
			return -1;
		int n = Math.min(len, limit - pos);
		System.arraycopy(buffer, pos, b, off, n);
		pos += n;
		return n;
	}

	@Override
	public int available() throws IOException {
		return limit - pos + is.available();
	}

	public long position() {
		return start + pos;
	}

	public void position(long newPosition) throws IOException {
		if (newPosition >= start && newPosition <= start + limit) {
			pos = (int) (newPosition - start);
			return;
		}
		if (channel != null) {
			channel.position(newPosition);
			start = newPosition;
			pos = 0;
			limit = 0;
			return;
		}
		if (newPosition < start)
			throw new IOException("Cannot move back to " + newPosition + " before " + start);
		long toSkip = newPosition - start - limit;
		start += limit;
		pos = 0;
		limit = 0;
		while (toSkip > 0) {
			long n = is.skip(toSkip);
			if (n <= 0) {
				if (is.read() < 0)
					throw new IOException("Cannot move past the end to " + newPosition);
				n = 1;
			}
			toSkip -= n;
			start += n;
		}
	}

	@Override
	public void close() throws IOException {
		is.close();
	}
}
