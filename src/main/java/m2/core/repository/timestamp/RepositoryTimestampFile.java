/*
 * Appends change records to a single data file and looks them up by position or by time, with a
 * companion index file mapping each record's end time to its byte offset. The data file starts
 * with a fixed header holding a magic number, the entry count and the total file size, and each
 * record after it is a 4-byte length followed by the serialized record. add writes a record and
 * then indexes it, get reads one back through the index, and getStampTimeAfter merges every record
 * after a time into one. The class is itself the lock guarding the shared counters, file position
 * and read buffer.
 */
package m2.core.repository.timestamp;

import aiur.forge.io.FastByteArrayInputStream;
import aiur.forge.io.FastByteArrayOutputStream;
import aiur.forge.io.VirtualRandomAccessFile;
import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import m2.core.structure.IntList;

public class RepositoryTimestampFile extends ReentrantLock {
	/**
	 * Header layout: 8-byte magic, 4-byte entry count, 8-byte file size, totaling 20.
	 */
	private static final int FILE_HEADER_SIZE = 20;
	private static final long FILE_HEADER_MAGIC = 3340074785300944142L;
	private final String prefix;
	private int nEntry;
	private VirtualRandomAccessFile f;
	private RepositoryTimestampIndex indexFile;
	private final ByteBuffer fileHeader;
	private long fileSize;

	public RepositoryTimestampFile(String prefix, boolean create) throws NxException {
		this.prefix = prefix;
		fileHeader = ByteBuffer.allocate(FILE_HEADER_SIZE);
		String indexFilename = prefix + ".index";
		boolean opened = false;
		try {
			if (create) {
				nEntry = 0;
				fileSize = FILE_HEADER_SIZE;
				f = new VirtualRandomAccessFile(prefix, true);
				writeFileHeader();
				indexFile = new RepositoryTimestampIndex(new File(indexFilename), true);
			} else {
				f = new VirtualRandomAccessFile(prefix, false);
				readFileHeader();
				indexFile = new RepositoryTimestampIndex(new File(indexFilename), false);
			}
			opened = true;
		} catch (IOException e) {
			throw new NxException("RepositoryTimestampFile", "[ERROR] initialize RepositoryTimestampFile",
					"Cannot create RepositoryTimestampFile instance : " + prefix + ", create = " + create, e);
		} finally {
			// Runs on any failure, including an NxException from header reading or the index, so a
			// half-opened data file is not left open.
			if (!opened && f != null) {
				try {
					f.close();
				} catch (IOException ignore) {
				}
				f = null;
			}
		}
	}

	public String getPrefix() {
		return prefix;
	}

	public void initializeUpdateDate(long time) {
		indexFile.initializeUpdateDate(time);
	}

	private void writeFileHeader() throws NxException {
		fileHeader.clear();
		fileHeader.putLong(FILE_HEADER_MAGIC);
		fileHeader.putInt(nEntry);
		fileHeader.putLong(fileSize);
		fileHeader.flip();
		try {
			f.position(0);
			f.write(fileHeader);
		} catch (IOException e) {
			throw new NxException("RepositoryTimestampFile", "[ERROR] write header",
					"Cannot write RepositoryTimestampFile header : " + prefix + ", nEntry = " + nEntry
							+ ", fileSize = " + fileSize, e);
		}
	}

	private void readFileHeader() throws NxException {
		try {
			fileHeader.clear();
			f.position(0);
			f.read(fileHeader);
			fileHeader.flip();
			if (fileHeader.remaining() != FILE_HEADER_SIZE) {
				throw new IOException("Cannot read header.");
			}
			if (fileHeader.getLong() != FILE_HEADER_MAGIC) {
				throw new IOException("Invalid header number.");
			}
			nEntry = fileHeader.getInt();
			fileSize = fileHeader.getLong();
			// The stored size must equal the real file size; a mismatch means the header and data
			// disagree, and opening fails.
			if (fileSize != f.getTotalSize()) {
				throw new IOException("Invalid file size : file size from header = " + fileSize
						+ ", actual file size= " + f.getTotalSize());
			}
		} catch (IOException e) {
			throw new NxException("RepositoryTimestampFile", "[ERROR] read header",
					"Cannot read RepositoryTimestampFile header : " + prefix, e);
		}
	}

	public long size() {
		return fileSize;
	}

	public void add(RepositoryTimestamp t) throws NxException {
		FastByteArrayOutputStream baos = new FastByteArrayOutputStream(256);
		// The first four bytes are reserved for the length prefix, filled in once the record size
		// is known; a 100-byte record gives size 104 with 100 stored in the prefix.
		baos.position(4);
		t.writeTo(baos);
		int size = baos.position();
		byte[] array = baos.array;
		VectorUtil.writeInt(array, 0, size - 4);

		lock();
		try {
			f.position(fileSize);
			f.write(array, 0, size);
			// The index gets the offset before fileSize advances, so it points at the record's
			// length prefix; the header on disk is only rewritten by flush.
			indexFile.add(t.endTime, fileSize);
			fileSize += size;
			nEntry++;
		} catch (IOException e) {
			throw new NxException("RepositoryTimestampFile", " [ERROR] add timestamp",
					"Cannot write timestamp to RepositoryTimestampFile.", e);
		} finally {
			unlock();
		}
	}

	/**
	 * Shared read buffer for length prefixes, only touched under the lock.
	 */
	byte[] sizeBuffer = new byte[4];

	public RepositoryTimestamp get(int index) throws NxException {
		lock();
		try {
			if (index >= nEntry) {
				return null;
			}
			long pos = indexFile.getPosition(index);
			f.position(pos);
			f.read(sizeBuffer);
			int size = VectorUtil.readInt(sizeBuffer, 0);
			byte[] buffer = new byte[size];
			f.read(buffer);

			FastByteArrayInputStream bais = new FastByteArrayInputStream(buffer);
			return RepositoryTimestamp.readFrom(bais);
		} catch (IOException e) {
			throw new NxException("RepositoryTimestampFile", " [ERROR] get timestamp",
					"Cannot read timestamp from RepositoryTimestampFile.", e);
		} finally {
			unlock();
		}
	}

	public RepositoryTimestamp getStampTimeAfter(long time) throws NxException {
		lock();
		try {
			// First entry whose end time is strictly after the given time; equal to nEntry when
			// there is none.
			int index = indexFile.indexAfterTime(time);
			if (index >= nEntry) {
				return null;
			}

			RepositoryTimestamp ret = new RepositoryTimestamp();
			IntList updatedList = new IntList();
			IntList deletedList = new IntList();
			// get re-acquires the lock, which a reentrant lock allows from the owning thread.
			for (int i = index; i < nEntry; i++) {
				RepositoryTimestamp stamp = get(i);
				if (i == index) {
					ret.startTime = stamp.startTime;
					ret.addStartDocId = stamp.addStartDocId;
				}
				if (i == nEntry - 1) {
					ret.endTime = stamp.endTime;
					ret.addEndDocId = stamp.addEndDocId;
				}
				updatedList.add(stamp.updatedDocs);
				deletedList.add(stamp.deletedDocs);
			}
			updatedList.sortAndRemoveRedundancy();
			deletedList.sortAndRemoveRedundancy();
			// Sorted and deduplicated unions; an id deleted in any merged record is dropped from
			// the updated list, so updated {3,5} and {5,7} with deleted {7} give updated {3,5}.
			updatedList.removeFromSortedIntList(deletedList);
			ret.updatedDocs = updatedList;
			ret.deletedDocs = deletedList;
			return ret;
		} catch (NxException e) {
			throw new NxException("RepositoryTimestampFile", "[ERROR] get timestamp",
					"Cannot get timestamp after specified time : " + time, e);
		} finally {
			unlock();
		}
	}

	public void close() throws NxException {
		// flush runs before the file is released, persisting the header and index.
		flush();
		lock();
		try {
			if (f != null) {
				f.close();
				f = null;
			}
			indexFile = null;
		} catch (IOException e) {
			throw new NxException("RepositoryTimestampFile", "[ERROR] close RepositoryTimestampFile",
					"An Exception is occurred during closing RepositoryTimestampFile : " + prefix, e);
		} finally {
			unlock();
		}
	}

	public void flush() throws NxException {
		lock();
		try {
			if (f != null) {
				writeFileHeader();
			}
			indexFile.save();
		} finally {
			unlock();
		}
	}

	public void clear() throws NxException {
		lock();
		try {
			f.clear();
			nEntry = 0;
			fileSize = FILE_HEADER_SIZE;
			writeFileHeader();
			indexFile.clear();
		} catch (IOException e) {
			throw new NxException("RepositoryTimestampFile", "[ERROR] clear RepositoryTimestampFile",
					"An Exception is occurred during clearing RepositoryTimestampFile : " + prefix, e);
		} finally {
			unlock();
		}
	}
}
