/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): an output stream that
 * writes a file through VirtualRandomAccessFile (same sub-file names, default chunk size), so
 * VirtualRandomAccessFile(prefix, false) reads back what it wrote.
 */
package aiur.forge.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class VirtualFileOutputStream extends OutputStream {

	private final VirtualRandomAccessFile file;
	private final byte[] buffer = new byte[65536];
	private int count;

	/** Makes a new, empty file. */
	public VirtualFileOutputStream(String prefix) throws IOException {
		this(prefix, false);
	}

	/**
	 * append = false makes a new, empty file; true writes on at the end of the file (making it if
	 * there is none).
	 */
	public VirtualFileOutputStream(String prefix, boolean append) throws IOException {
		file = new VirtualRandomAccessFile(prefix, !append || !new File(prefix).isFile());
		file.position(file.getTotalSize());
	}

	/** The logical offset the next byte goes to. */
	public long position() {
		return file.getTotalSize() + count;
	}

	@Override
	public void write(int b) throws IOException {
		if (count == buffer.length)
			flush();
		buffer[count++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (len > buffer.length - count) {
			flush();
			if (len >= buffer.length) {
				file.write(b, off, len);
				return;
			}
		}
		System.arraycopy(b, off, buffer, count, len);
		count += len;
	}

	@Override
	public void flush() throws IOException {
		if (count > 0) {
			file.write(buffer, 0, count);
			count = 0;
		}
	}

	@Override
	public void close() throws IOException {
		flush();
		file.close();
	}
}
