/*
 * Stores postings in one append-only file addressed by byte offset. A 24-byte file header holds a
 * magic number, the entry count and the file size, and each record is a 20-byte header followed by
 * the term bytes and the posting data. add appends a record and returns its offset; get loads that
 * offset through the memory cache via loadPage, checks the term and sequence, and returns the
 * record's nextPosition, so callers can follow a chain of records. add, get, close, flush, clear
 * and reduce run under this object's own ReentrantLock, and the on-disk header is rewritten only
 * on create, flush, close and clear.
 */
package m2.core.posting.stable;

import aiur.forge.io.VirtualRandomAccessFile;
import aiur.forge.util.vector.ByteVector;
import aiur.nexus.common.NxException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import m2.core.structure.MemoryCacheLongKey;
import m2.core.structure.paged.PagedFileManagerLongKey;
import m2.core.structure.paged.PagedObject;

/*
 *  A stable postings store...
 *  ([term, sequence]) -> postings
 */

public class StablePostingRepository extends ReentrantLock implements
		PagedFileManagerLongKey {

	private static final long serialVersionUID = 3907217035179406897L;
	private static final int FILE_HEADER_SIZE = 24;
	private static final long FILE_HEADER_MAGIC = -5883297251823314419L;

	private static final int POST_HEADER_SIZE = 20;
	private static final short POST_HEADER_MAGIC = -20979;

	private MemoryCacheLongKey cache;
	private VirtualRandomAccessFile file;

	private final ByteBuffer buffer;
	private final ByteBuffer fileHeader;
	private final String prefix;
	/**
	 * nEntry and fileSize live in memory and reach disk only through writeFileHeader; fileSize is
	 * also the offset where the next record is appended.
	 */
	private long nEntry;
	private long fileSize;

	public StablePostingRepository(String prefix, boolean create)
			throws NxException {
		this.cache = new MemoryCacheLongKey(this);
		this.prefix = prefix;
		this.fileHeader = ByteBuffer.allocate(FILE_HEADER_SIZE);
		this.buffer = ByteBuffer.allocate(POST_HEADER_SIZE);

		try {
			if (create) {
				nEntry = 0;
				fileSize = FILE_HEADER_SIZE;
				file = new VirtualRandomAccessFile(prefix, true);
				writeFileHeader();
			} else {
				file = new VirtualRandomAccessFile(prefix, false);
				readFileHeader();
			}
		} catch (NxException e) {
			// If opening or header handling fails after the file was opened, the file is closed
			// before the error is passed on.
			try {
				file.close();
			} catch (IOException ignore) {
			}
			throw e;
		} catch (IOException e) {
			throw new NxException("StablePostingRepository",
					"[ERROR] initialize StablePostingRepository",
					"Cannot create StablePostingRepository instance." + prefix
							+ ", create = " + create, e);
		}
	}

	public String getPrefix() {
		return this.prefix;
	}

	private void writeFileHeader() throws NxException {
		fileHeader.clear();
		fileHeader.putLong(FILE_HEADER_MAGIC);
		fileHeader.putLong(nEntry);
		fileHeader.putLong(fileSize);

		fileHeader.flip();

		try {
			file.position(0);
			file.write(fileHeader);
		} catch (IOException e) {
			throw new NxException("StablePostingRepository",
					"[ERROR] write header",
					"Cannot write header information of StablePostingRepository : "
							+ prefix + ", nEntry = " + nEntry + ", fileSize = "
							+ fileSize, e);
		}
	}

	private void readFileHeader() throws NxException {
		try {
			fileHeader.clear();
			file.position(0);
			file.read(fileHeader);
			fileHeader.flip();

			if (fileHeader.remaining() != FILE_HEADER_SIZE)
				throw new IOException("Invalid header size.");

			if (fileHeader.getLong() != FILE_HEADER_MAGIC)
				throw new IOException("Invalid header number.");

			nEntry = fileHeader.getLong();
			fileSize = fileHeader.getLong();

			// A header that does not match the file's actual size is rejected, so a file that was
			// appended to after its last flush or close cannot be reopened.
			if (fileSize != file.getTotalSize()) {
				throw new IOException("Invalid file size : header size = "
						+ fileSize + ", file size = " + file.getTotalSize());
			}
		} catch (IOException e) {
			throw new NxException("StablePostingRepository",
					"[ERROR] read header information",
					"Cannot read header information : " + prefix, e);
		}
	}

	public long size() {
		return this.fileSize;
	}

	public long add(ByteVector term, int sequence, long nextPosition,
			ByteBuffer data) throws NxException {
		// fileSize grows by data.limit(), which matches the bytes actually written only when
		// data's position is 0.
		int dsize = data.limit();
		int tsize = term.length;

		// For example, a 5-byte term with 100 data bytes makes a 125-byte record; the first record
		// starts at 24 and the next at 149.
		int writeSize = dsize + tsize + POST_HEADER_SIZE;

		// The term length goes into a short field of the record header.
		assert tsize <= Short.MAX_VALUE : tsize;

		lock();
		try {
			buffer.clear();
			buffer.putShort(POST_HEADER_MAGIC);
			buffer.putShort((short) tsize);
			buffer.putInt(dsize);
			buffer.putInt(sequence);
			buffer.putLong(nextPosition);

			buffer.flip();

			// The returned offset is where the record header starts, which is the position that
			// get and loadPage expect.
			long oldPosition = fileSize;
			file.position(fileSize);
			file.write(buffer);
			file.write(ByteBuffer.wrap(term.vector, term.start, term.length));
			file.write(data);

			assert this.buffer.remaining() == 0
					&& data.remaining() == 0 : "" + this.buffer.remaining()
					+ "," + data.remaining();
			fileSize += writeSize;
			nEntry++;

			return oldPosition;
		} catch (IOException e) {
			throw new NxException(
					"StablePostingRepository",
					"[ERROR] add posting information",
					"Cannot add posting information : " + prefix + ", term = "
							+ term.toString() + ", sequence = " + sequence
							+ ", nextPosition = " + nextPosition, e);
		} finally {
			unlock();
		}
	}

	public long get(long position, ByteVector term, int sequence,
			ByteBuffer output) throws NxException {
		lock();
		try {
			StablePostionRepositoryPage page = (StablePostionRepositoryPage) cache
					.getPage(position);

			// An offset that belongs to another term or sequence is reported as an error instead
			// of returning that record's data.
			if (!term.equals(page.term)) {
				throw new IOException("Invalid term size : "
						+ "requested size = " + term.toString()
						+ ", actual size: " + page.term.toString());
			}
			if (page.sequence != sequence)
				throw new IOException("Invalid sequence : requested = "
						+ sequence + ", actual = " + page.sequence);
			// A too-small output buffer is signalled by returning minus the needed length, for
			// example -300 for 300 bytes, so the caller learns the size it needs.
			if (output.capacity() < page.data.length) {
				return -page.data.length;
			}

			output.clear();
			output.limit(page.data.length);
			output.put(page.data);
			output.flip();
			cache.done();
			return page.nextPosition;
		} catch (IOException e) {
			throw new NxException(
					"StablePostingRepository",
					"[ERROR] get posting information",
					"Cannot get posting information : " + prefix + ", term = "
							+ term.toString() + ", sequence = " + sequence
							+ ", position = " + position, e);
		} finally {
			unlock();
		}
	}

	public void close() throws NxException {
		lock();
		try {
			// The cache is closed first, then the header is written and the file closed;
			// afterwards cache and file are null, and getCache returns null.
			cache.close();

			if (file != null) {
				writeFileHeader();
				file.close();
				file = null;
			}

			cache = null;
		} catch (IOException e) {
			throw new NxException("StablePostingRepository",
					"[ERROR] close StablePostingRepository",
					"An Exception is occurred during closing StablePostingRepository : "
							+ prefix, e);
		} finally {
			unlock();
		}
	}

	public void flush() throws NxException {
		lock();
		try {
			// Closes the current cache, writes the header, then starts a fresh empty cache, so
			// pages are reloaded from the file afterwards.
			cache.close();

			if (file != null) {
				writeFileHeader();
			}

			cache = new MemoryCacheLongKey(this);
		} catch (NxException e) {
			throw new NxException("StablePostingRepository",
					"[ERROR] flush StablePostingRepository",
					"An Exception is occurred during flushing StablePostingRepository : "
							+ prefix, e);
		} finally {
			unlock();
		}
	}

	public void clear() throws NxException {
		lock();
		try {
			cache.clear();

			// Resets the counts so the next add writes at offset 24, just after the file header.
			if (file != null)
				file.clear();
			nEntry = 0;
			fileSize = FILE_HEADER_SIZE;
			writeFileHeader();
		} catch (IOException e) {
			throw new NxException("StablePostingRepository",
					"[ERROR] clear StablePostingRepository",
					"An Exception is occurred during clearing StablePostingRepository : "
							+ prefix, e);
		} finally {
			unlock();
		}
	}

	/**
	 * Holds one decoded record in the cache; its fields are final, so a cached page is not changed
	 * after loading.
	 */
	final static class StablePostionRepositoryPage implements PagedObject {
		final byte[] term;
		final int sequence;
		final long nextPosition;
		final byte[] data;

		public StablePostionRepositoryPage(byte[] term, int sequence,
				long nextPosition, byte[] data) {
			this.term = term;
			this.sequence = sequence;
			this.nextPosition = nextPosition;
			this.data = data;
		}

		/**
		 * For example, 100 data bytes and a 5-byte term count as 173.
		 */
		public int size() {
			// payload plus an estimated object overhead
			return 8 + data.length + term.length + 60;
		}
	}

	@Override
	public StablePostionRepositoryPage loadPage(long position) throws NxException {
		try {
			buffer.clear();
			// Reads run in order from the record start: the header, then tsize term bytes, then
			// dsize data bytes, in the same order add writes them.
			file.position(position);
			// Getting fewer than 20 header bytes at this position, such as near the file end, is
			// rejected.
			if (file.read(buffer) != POST_HEADER_SIZE)
				throw new IOException("Invalid header size. position : "
						+ position);
			buffer.flip();

			if (buffer.getShort() != POST_HEADER_MAGIC)
				throw new IOException("Invalid header number.");

			int tsize = buffer.getShort();
			int dsize = buffer.getInt();
			int sequence = buffer.getInt();
			long nextPosition = buffer.getLong();

			byte[] term = new byte[tsize];
			file.read(term);
			byte[] data = new byte[dsize];
			file.read(data);

			return new StablePostionRepositoryPage(term, sequence, nextPosition,
					data);
		} catch (IOException e) {
			throw new NxException("StablePostingRepository",
					"[ERROR] load page",
					"Cannot load a page : " + position, e);
		}
	}

	@Override
	public void releasePage(long pagenum, PagedObject obj) throws NxException {
		// nothing
	}

	/**
	 * Lets the cache shrink while the lock is held, so no get or add runs at the same time.
	 */
	public void reduce() throws NxException {
		lock();
		try {
			cache.reduce();
		} catch (NxException e) {
			throw new NxException("StablePostingRepository",
					"[ERROR] reduce cache",
					"Cannot reduce memory cache", e);
		} finally {
			unlock();
		}
	}

	@Override
	public String getName() {
		return "StablePostingRepository : " + prefix;
	}

	public MemoryCacheLongKey getCache() {
		return this.cache;
	}
}
