/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): a random-access file that
 * is one logical file split into sub-files of a fixed chunk size. Sub-file 0 is named exactly
 * <prefix>, sub-file n (n >= 1) is <prefix>.n. The object keeps a position that reads and writes
 * advance; reads fill the buffer across sub-file boundaries up to the end of the file.
 */
package aiur.forge.io;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class VirtualRandomAccessFile {

	/** Chunk size of the constructor without one, and of VirtualFileInput/OutputStream. */
	public static final int DEFAULT_CHUNK_SIZE = 1 << 30;

	private final String prefix;
	private final int chunkSize;
	private final List<RandomAccessFile> files = new ArrayList<RandomAccessFile>();
	private long position;
	private long totalSize;

	public VirtualRandomAccessFile(String prefix, boolean create) throws IOException {
		this(prefix, create, DEFAULT_CHUNK_SIZE);
	}

	/**
	 * create = true makes an empty file (removing every old sub-file); false opens an existing one.
	 */
	public VirtualRandomAccessFile(String prefix, boolean create, int fileChunkSize) throws IOException {
		if (fileChunkSize <= 0)
			throw new IllegalArgumentException("Invalid chunk size : " + fileChunkSize);
		this.prefix = prefix;
		this.chunkSize = fileChunkSize;
		if (create) {
			removeSubFiles(prefix, 0);
		} else if (!new File(prefix).isFile()) {
			throw new FileNotFoundException(prefix);
		}
		for (int i = 0; i == 0 || new File(subFileName(prefix, i)).isFile(); i++) {
			RandomAccessFile f = new RandomAccessFile(subFileName(prefix, i), "rw");
			files.add(f);
			totalSize += f.length();
		}
	}

	static String subFileName(String prefix, int index) {
		return index == 0 ? prefix : prefix + "." + index;
	}

	/**
	 * Deletes the sub-files from fromIndex on (0 deletes them all).
	 */
	public static void removeSubFiles(String prefix, int fromIndex) throws IOException {
		for (int i = fromIndex; ; i++) {
			File f = new File(subFileName(prefix, i));
			if (!f.exists())
				break;
			if (!f.delete())
				throw new IOException("Cannot delete " + f);
		}
	}

	public String getPrefixName() {
		return prefix;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void position(long newPosition) {
		if (newPosition < 0)
			throw new IllegalArgumentException("Negative position : " + newPosition);
		this.position = newPosition;
	}

	/**
	 * Opens sub-file index. For a write, the sub-files before it are made full length first, so
	 * that a write past the end leaves zeros in the gap.
	 */
	private FileChannel channel(int index, boolean forWrite) throws IOException {
		if (forWrite) {
			for (int i = 0; i < index; i++) {
				RandomAccessFile f = openFile(i);
				if (f.length() < chunkSize)
					f.setLength(chunkSize);
			}
		}
		return openFile(index).getChannel();
	}

	private RandomAccessFile openFile(int index) throws IOException {
		while (files.size() <= index)
			files.add(new RandomAccessFile(subFileName(prefix, files.size()), "rw"));
		return files.get(index);
	}

	/**
	 * Reads from the position up to the buffer's limit or the end of the file, whichever comes
	 * first; returns the count, or -1 at the end of the file.
	 */
	public int read(ByteBuffer dst) throws IOException {
		int want = dst.remaining();
		if (want == 0)
			return 0;
		if (position >= totalSize)
			return -1;
		int n = (int) Math.min(want, totalSize - position);
		int limit = dst.limit();
		try {
			for (int done = 0; done < n;) {
				long off = position % chunkSize;
				int len = (int) Math.min(n - done, chunkSize - off);
				dst.limit(dst.position() + len);
				FileChannel ch = channel((int) (position / chunkSize), false);
				while (dst.hasRemaining()) {
					if (ch.read(dst, off + len - dst.remaining()) < 0)
						throw new EOFException("Sub-file shorter than expected : " + prefix);
				}
				position += len;
				done += len;
			}
		} finally {
			dst.limit(limit);
		}
		return n;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return read(ByteBuffer.wrap(b, off, len));
	}

	/**
	 * Writes everything between the buffer's position and limit; the file grows as needed.
	 */
	public int write(ByteBuffer src) throws IOException {
		int n = src.remaining();
		int limit = src.limit();
		try {
			for (int done = 0; done < n;) {
				long off = position % chunkSize;
				int len = (int) Math.min(n - done, chunkSize - off);
				src.limit(src.position() + len);
				FileChannel ch = channel((int) (position / chunkSize), true);
				while (src.hasRemaining())
					ch.write(src, off + len - src.remaining());
				position += len;
				done += len;
				if (position > totalSize)
					totalSize = position;
			}
		} finally {
			src.limit(limit);
		}
		return n;
	}

	public int write(byte[] b) throws IOException {
		return write(b, 0, b.length);
	}

	public int write(byte[] b, int off, int len) throws IOException {
		return write(ByteBuffer.wrap(b, off, len));
	}

	/**
	 * Cuts the file to newLength, deleting the sub-files no longer needed. The position stays,
	 * unless it was past the new end.
	 */
	public void truncate(long newLength) throws IOException {
		int keep = newLength == 0 ? 1 : (int) ((newLength - 1) / chunkSize + 1);
		for (int i = files.size() - 1; i >= keep; i--)
			files.remove(i).close();
		removeSubFiles(prefix, keep);
		for (int i = 0; i < keep; i++)
			openFile(i).setLength(i < keep - 1 ? chunkSize : newLength - (long) (keep - 1) * chunkSize);
		totalSize = newLength;
		if (position > newLength)
			position = newLength;
	}

	/** Empties the file. */
	public void clear() throws IOException {
		truncate(0);
		position = 0;
	}

	public void close() throws IOException {
		for (RandomAccessFile f : files)
			f.close();
		files.clear();
	}
}
