/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): an input stream that
 * reads a file written through VirtualFileOutputStream / VirtualRandomAccessFile (same sub-file
 * names, default chunk size). read(byte[], int, int) fills the array unless the file ends.
 */
package aiur.forge.io;

import java.io.IOException;
import java.io.InputStream;

public class VirtualFileInputStream extends InputStream {

	private final VirtualRandomAccessFile file;
	private final byte[] buffer = new byte[65536];
	private int pos;
	private int limit;

	public VirtualFileInputStream(String prefix) throws IOException {
		file = new VirtualRandomAccessFile(prefix, false);
	}

	@Override
	public int read() throws IOException {
		if (pos == limit && !fill())
			return -1;
		return buffer[pos++] & 0xFF;
	}

	private boolean fill() throws IOException {
		int n = file.read(buffer);
		pos = 0;
		limit = n < 0 ? 0 : n;
		return limit > 0;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		int done = 0;
		while (done < len) {
			if (pos == limit) {
				if (len - done >= buffer.length) {
					int n = file.read(b, off + done, len - done);
					if (n > 0)
						done += n;
					break;
				}
				if (!fill())
					break;
			}
			int k = Math.min(len - done, limit - pos);
			System.arraycopy(buffer, pos, b, off + done, k);
			pos += k;
			done += k;
		}
		return done == 0 ? -1 : done;
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
