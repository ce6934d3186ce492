/*
 * Stores variable-length records in fixed-size pages and returns a logical position (page *
 * pagesize + offset) for each one. Records are copied into an in-memory working page. When the
 * next record would not fit, that page is handed to a MemoryCache as dirty and a new working page
 * begins; releasePage later writes dirty pages to disk. On disk, a 24-byte header (magic, page
 * size, working page, working offset, record count) is followed by the working page and then the
 * completed pages, so page n sits at 24 + (n+1) * pagesize. lock() and unlock() always take and
 * release this object's lock together with the cache's lock.
 */
package m2.core.structure;

import aiur.forge.io.VirtualRandomAccessFile;
import aiur.nexus.common.NxException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import m2.core.structure.paged.PagedFileManager;
import m2.core.structure.paged.PagedObject;

/**
 * Extends ReentrantLock, so the object itself is the mutex for every public operation.
 */
public class AppendOnlyPagedFile extends ReentrantLock implements PagedFileManager {

    /**
     * Required because ReentrantLock is Serializable.
     */
    private static final long serialVersionUID = -5863573594595141383L;

    /**
     * 8-byte magic plus four 4-byte ints: 8 + 16 = 24.
     */
    private static final int FILE_HEADER_SIZE = 24;
    private static final long FILE_HEADER_MAGIC = 1250404570548017934L;
    /**
     * Default chunk size handed to VirtualRandomAccessFile when the caller gives none.
     */
    private static final int FILE_CAPACITY = 1 << 30;

    private VirtualRandomAccessFile fd;

    private final String prefix;
    private final int pagesize;

    private MemoryCache cache;

    /**
     * The page currently being filled. It lives only in memory, and in the slot right after the
     * header, until it fills up.
     */
    private byte[] writingVector;
    private int workingPage;
    private int workingOffset;

    /**
     * Number of records appended since creation or clear; it is persisted in the header.
     */
    private int currentSize;

    public AppendOnlyPagedFile(String name, boolean create, int pagesize) throws NxException {
        this(name, create, pagesize, FILE_CAPACITY);
    }

    public AppendOnlyPagedFile(String name, boolean create, int inPagesize, int fileChunkSize) throws NxException {
        // Created before anything else because lock() and unlock() reach through the cache.
        this.cache = new MemoryCache(this);
        this.prefix = name;

        this.pagesize = inPagesize;
        this.writingVector = new byte[pagesize];

        try {
            this.fd = new VirtualRandomAccessFile(prefix, create, fileChunkSize);
            try {
                if (create) {
                    this.workingPage = 0;
                    this.workingOffset = 0;
                    this.currentSize = 0;
                    writeFileHeader();
                } else {
                    readFileHeader();
                }
            } catch (NxException e) {
                this.fd.close();
                throw e;
            }
        } catch (IOException e) {
            throw new NxException("AppendOnlyPagedFile", "[ERROR] initialize AppendOnlyPagedFile",
                    "Cannot create AppendOnlyPagedFile instance : " + prefix, e);
        }
    }

    public String getName() {
        return "AppendOnlyPagedFile : " + prefix;
    }

    public long size() {
        // End offset of the last completed page. Example: header 24, pagesize 4096, workingPage 2
        // gives 24 + 3 * 4096 = 12312.
        return FILE_HEADER_SIZE + ((long) workingPage + 1) * pagesize;
    }

    public void clear() throws NxException {
        lock();
        try {
            this.fd.clear();
            this.cache.clear();
            this.workingPage = 0;
            this.workingOffset = 0;
            this.currentSize = 0;
            writeFileHeader();
        } catch (IOException e) {
            throw new NxException("AppendOnlyPagedFile", "[ERROR[ clear AppendOnlyPagedFile",
                    "An Exception is occurred during clearing AppendOnlyPagedFile : " + prefix, e);
        } finally {
            unlock();
        }
    }

    public void flush() throws NxException {
        lock();
        MemoryCache oldCache = this.cache;
        try {
            this.cache.close();
            writeFileHeader();
            this.cache = new MemoryCache(this);
        } finally {
            // this.cache already points at the new, never-locked cache, so the old one is unlocked
            // directly and super.unlock() skips the overridden unlock, which would unlock the new
            // cache instead.
            oldCache.unlock();
            super.unlock();
        }
    }

    private void readFileHeader() throws NxException {
        ByteBuffer fileHeader = ByteBuffer.allocate(FILE_HEADER_SIZE);
        try {
            fileHeader.clear();
            this.fd.position(0);
            this.fd.read(fileHeader);

            fileHeader.flip();

            // A short read means the file is smaller than a header.
            if (fileHeader.remaining() != FILE_HEADER_SIZE) {
                throw new IOException("Cannot read file header.");
            }

            if (fileHeader.getLong() != FILE_HEADER_MAGIC) {
                throw new IOException("Illegal file header.");
            }

            int headerPagesize = fileHeader.getInt();
            // Positions depend on the page size, so opening a file with a different size is
            // refused.
            if (this.pagesize != headerPagesize) {
                throw new IOException(
                        "Illegal Pagesize expected = " + this.pagesize + ", actual = " + headerPagesize);
            }

            this.workingPage = fileHeader.getInt();
            this.workingOffset = fileHeader.getInt();
            this.currentSize = fileHeader.getInt();

            // The working page is stored right after the header, so it is restored in the same
            // pass.
            fd.read(writingVector);
        } catch (IOException e) {
            throw new NxException("AppendOnlyPagedFile", "[ERROR] read file header",
                    "Cannot read file header : " + prefix, e);
        }
    }

    private void writeFileHeader() throws NxException {
        ByteBuffer fileHeader = ByteBuffer.allocate(FILE_HEADER_SIZE);
        try {
            fileHeader.clear();
            fileHeader.putLong(FILE_HEADER_MAGIC);
            fileHeader.putInt(this.pagesize);
            fileHeader.putInt(this.workingPage);
            fileHeader.putInt(this.workingOffset);
            fileHeader.putInt(currentSize);
            fileHeader.flip();

            fd.position(0);
            fd.write(fileHeader);
            // The working page is always written together with the header so that a reopen
            // restores its partly filled bytes.
            fd.write(writingVector);
        } catch (IOException e) {
            throw new NxException("AppendOnlyPagedFile", "[ERROR] write file header",
                    "Cannot write file header : " + prefix + ", pagesize = " + pagesize + ", workingPage = "
                            + workingPage + ", workingOffset = " + workingOffset,
                    e);
        }
    }

    public long append(byte[] data, int offset, int dlen) throws NxException {
        // A record must fit in one page, because get refuses reads that cross a page boundary.
        if (dlen > pagesize) {
            throw new NxException("AppendOnlyPagedFile", "[ERROR] append data",
                    "Input data is bigger than pagesize : " + dlen);
        }

        this.lock();
        try {
            // Rolls over to a new page instead of splitting the record. Example: pagesize 4096,
            // offset 4000, dlen 200 gives 4200 > 4096, so page 2 is cached as dirty, the working
            // page becomes 3, and the record is placed at 3 * 4096 = 12288.
            if (dlen + workingOffset > pagesize) {
                AppendOnlyPagedFilePage p = new AppendOnlyPagedFilePage(writingVector);
                p.dirty = true;
                cache.put(workingPage, p);

                this.writingVector = new byte[this.pagesize];
                workingPage++;
                workingOffset = 0;
                cache.done();
            }

            long wrotePosition = ((long) workingPage * pagesize) + workingOffset;
            System.arraycopy(data, offset, writingVector, workingOffset, dlen);
            workingOffset += dlen;
            currentSize++;

            return wrotePosition;
        } finally {
            this.unlock();
        }
    }

    @SuppressWarnings("resource")
    public boolean get(long readPosition, int readLength, byte[] result) throws NxException {
        // Reverses append's encoding: 12288 with pagesize 4096 gives page 3, offset 0.
        int page = (int) (readPosition / pagesize);
        int pos = (int) (readPosition % pagesize);

        if (pos + readLength > pagesize) {
            throw new NxException("AppendOnlyPagedFile", "[ERROR] get data",
                    "Requested data is in page boundary.");
        }

        this.lock();
        try {
            // Pages past the working page do not exist yet; for the working page, bytes beyond
            // workingOffset are unwritten, so both cases return false instead of throwing.
            if (page > this.workingPage) {
                return false;
            } else if (page == this.workingPage) {
                if (pos + readLength > this.workingOffset) {
                    return false;
                }
                System.arraycopy(this.writingVector, pos, result, 0, readLength);
            } else {
                // Completed pages come only from the cache. cache.done() follows each use, as in
                // append.
                AppendOnlyPagedFilePage p = (AppendOnlyPagedFilePage) cache.getPage(page);
                byte[] vector = p.vector;
                System.arraycopy(vector, pos, result, 0, readLength);
                cache.done();
            }
        } finally {
            this.unlock();
        }

        return true;
    }

    @SuppressWarnings("resource")
    public boolean getBulk(long[] readPositions, int[] readLengths, int length, byte[] result) throws NxException {
        int writePosition = 0;
        this.lock();
        try {
            for (int i = 0; i < length; i++) {
                int page = (int) (readPositions[i] / pagesize);
                int pos = (int) (readPositions[i] % pagesize);

                if (pos + readLengths[i] > this.pagesize) {
                    throw new NxException("AppendOnlyPagedFile", "[ERROR] get bulk data",
                            "Requested data is in page boundary.");
                }

                if (page > this.workingPage) {
                    return false;
                } else if (page == this.workingPage) {
                    if (pos + readLengths[i] > this.workingOffset) {
                        return false;
                    }
                    System.arraycopy(this.writingVector, pos, result, writePosition, readLengths[i]);
                    writePosition += readLengths[i];
                } else {
                    AppendOnlyPagedFilePage p = (AppendOnlyPagedFilePage) cache.getPage(page);
                    byte[] vector = p.vector;
                    System.arraycopy(vector, pos, result, writePosition, readLengths[i]);
                    writePosition += readLengths[i];
                    cache.done();
                }
            }
        } finally {
            this.unlock();
        }

        return true;
    }

    /**
     * Flushes the cache, saves the header and working page, and closes the file. cache and fd are
     * set to null even on failure, so the instance cannot be used again.
     */
    public void close() throws NxException {
        this.lock();
        try {
            cache.close();
            writeFileHeader();
            this.fd.close();
        } catch (IOException e) {
            throw new NxException("AppendOnlyPagedFile", "[ERROR] close AppendOnlyPagedFile",
                    "An Exception is occurred during closing AppendOnlyPagedFile : " + prefix, e);
        } finally {
            this.cache = null;
            this.fd = null;
            this.unlock();
        }
    }

    /**
     * Callback for the cache that rebuilds a completed page from its disk slot. The working page
     * and anything after it are refused, since the working page is never read from disk.
     */
    public PagedObject loadPage(int pagenum) throws NxException {
        try {
            if (pagenum >= this.workingPage) {
                throw new IOException(
                        "Illegal page number : maximum = " + this.workingPage + ", requested = " + pagenum);
            }
            fd.position(FILE_HEADER_SIZE + ((long) pagenum + 1) * pagesize);
            byte[] vector = new byte[this.pagesize];
            fd.read(vector);

            return new AppendOnlyPagedFilePage(vector);
        } catch (IOException e) {
            throw new NxException("AppendOnlyPagedFile", "[ERROR] load page",
                    "Cannot load page : " + prefix + ", pagenum = " + pagenum, e);
        }
    }

    /**
     * Only dirty pages are written back; clean pages loaded from disk are dropped.
     */
    public void releasePage(int pagenum, PagedObject pp) throws NxException {
        AppendOnlyPagedFilePage p = (AppendOnlyPagedFilePage) pp;
        if (p.dirty) {
            writePage(pagenum, p.vector);
        }
        p = null;
    }

    public void reduce() throws NxException {
        this.lock();
        try {
            this.cache.reduce();
        } catch (NxException e) {
            throw new NxException("AppendOnlyPagedFile", "[ERROR] reduce memory cache",
                    "An Exception is occurred during reduce memory cache.", e);
        } finally {
            this.unlock();
        }
    }

    private void writePage(int pagenum, byte[] vector) throws NxException {
        try {
            fd.position(FILE_HEADER_SIZE + ((long) pagenum + 1) * pagesize);
            fd.write(vector);
        } catch (IOException e) {
            throw new NxException("AppendOnlyPagedFile", "[ERROR] write page",
                    "Cannot write page : " + prefix + "page = " + pagenum, e);
        }
    }

    /**
     * dirty is set only by append when a page is completed; pages from loadPage start clean.
     */
    final static class AppendOnlyPagedFilePage implements PagedObject {
        final byte[] vector;
        boolean dirty;

        AppendOnlyPagedFilePage(byte[] vector) {
            this.vector = vector;
            this.dirty = false;
        }

        public int size() {
            return vector.length;
        }
    }

    public MemoryCache getCache() {
        return cache;
    }

    @Override
    public void lock() {
        super.lock();
        cache.lock();
    }

    @Override
    public void unlock() {
        // Tolerates a null cache because close() clears it before its finally block unlocks.
        if (cache != null)
            cache.unlock();

        super.unlock();
    }

    public int getCurrentSize() {
        return currentSize;
    }
}
