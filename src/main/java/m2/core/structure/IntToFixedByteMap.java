/*
 * Stores one fixed-size byte record per int key in a paged file, with keys used densely from 0. A
 * put at lastKey appends, a smaller key overwrites, and a larger key throws. The page being
 * appended lives in writingVector and is saved right after the header. Full pages go through
 * MemoryCache, built with this map as its PagedFileManager, and loadPage and releasePage read and
 * write page-sized slots after that. Reads, writes, flush, clear and close all take this object's
 * lock, whose override also locks the current cache.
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
 * Extends ReentrantLock so the map object itself is the lock.
 */
public class IntToFixedByteMap extends ReentrantLock implements PagedFileManager, IntToByteMap {
  private static final long serialVersionUID = 3485253749706287004L;

  /**
   * Header is an 8-byte magic value followed by pagesize, elemsize and lastKey as ints: 8 + 4 + 4
   * + 4 = 20 bytes.
   */
  private static final int FILE_HEADER_SIZE = 20;
  private static final long FILE_HEADER_MAGIC = -4730375744532112626L;
  /**
   * Default chunk size handed to VirtualRandomAccessFile: 1 GiB.
   */
  private static final int FILE_CAPACITY = 1024 * 1024 * 1024;

  private VirtualRandomAccessFile fd;

  private final String prefix;

  private final int elemsize;
  private final int pagesize;
  private final int elemPerPage;

  /**
   * Replaced in flush and set to null in close.
   */
  private MemoryCache cache = new MemoryCache(this);
  /**
   * Contents of page lastPage, which is not held in the cache; it is persisted in the slot right
   * after the header.
   */
  private byte[] writingVector;

  // to access fast
  private int lastKey;
  /**
   * Always lastKey / elemPerPage.
   */
  private int lastPage;

  // to reduce multiplication
  private int appendPosition; // lastKey's byte offset within the writing page

  public IntToFixedByteMap(String name, boolean create, int elemsize, int pagesize) throws NxException {
    this(name, create, elemsize, pagesize, FILE_CAPACITY);
  }

  public IntToFixedByteMap(String name, boolean create, int inElemsize, int inPagesize, int fileChunkSize) throws NxException {
    this.prefix = name;
    this.elemsize = inElemsize;
    this.pagesize = inPagesize;

    // For example, pagesize 4096 with elemsize 8 gives 512 records per page, while elemsize 12 is
    // rejected.
    if (this.pagesize % this.elemsize != 0)
      throw new IllegalArgumentException("pagesize must be multiple of elemsize : pagesize = " + inPagesize + ", elemsize = " + inElemsize);

    this.elemPerPage = pagesize / elemsize;
    this.writingVector = new byte[pagesize];

    try {
      fd = new VirtualRandomAccessFile(this.prefix, create, fileChunkSize);
      if (create) {
        this.lastKey = 0;
        writeFileHeader();
      } else {
        readFileHeader();
      }
    } catch (NxException e) {
      // Closes the file before rethrowing so a failed open does not keep it open.
      try {
        if (fd != null) fd.close();
      } catch (Exception ignored) {
      }
      throw e;
    } catch (IOException e) {
      throw new NxException("IntToFixedByteMap", "[ERROR] initialize IntToFixedByteMap", "Cannot create IntToFixedByteMap instance : " + this.prefix
          + "create = " + create + ", elemsize = " + inElemsize + ", pagesize = " + inPagesize + ", filechunksize = " + fileChunkSize, e);
    }

    // For example, lastKey 1030 with 512 records per page gives lastPage 2 and appendPosition
    // (1030 % 512) * 8 = 48.
    lastPage = this.lastKey / elemPerPage;
    appendPosition = (lastKey % elemPerPage) * elemsize;
  }

  public String getName() {
    return "IntToFixedByteMap : " + this.prefix;
  }

  public long size() {
    // Header plus the writing-page slot plus lastPage full pages. For lastKey 1030 and pagesize
    // 4096 that is 20 + 3 * 4096.
    return FILE_HEADER_SIZE + ((long) (lastKey / elemPerPage + 1)) * pagesize;
  }

  public int elemsize() {
    return elemsize;
  }

  /**
   * Closes the cache first, then rewrites the header and the writing page before closing the file.
   */
  public void close() throws NxException {
    lock();
    try {
      cache.close();
      writeFileHeader();
      fd.close();
    } catch (IOException e) {
      throw new NxException("IntToFixedByteMap", "[ERROR] close IntToFixedByteMap", "An Exception is occurred during closing IntToFixedByteMap : "
          + this.prefix, e);
    } finally {
      // nulling must be done last
      cache = null;
      fd = null;
      unlock();
    }
  }

  /**
   * Closes the old cache, rewrites the header, then swaps in a new cache. The new cache is locked
   * and the old one unlocked, so the unlock() in finally releases the cache it finds and the lock
   * counts stay paired.
   */
  public void flush() throws NxException {
    lock();
    try {
      cache.close();
      writeFileHeader();
      MemoryCache closed = cache;
      cache = new MemoryCache(this);
      cache.lock();
      closed.unlock();
    } finally {
      unlock();
    }
  }

  /**
   * Resets the counters to an empty map and rewrites the header after clearing the file and the
   * cache.
   */
  public void clear() throws NxException {
    lock();
    try {
      fd.clear();
      cache.clear();
      lastKey = 0;
      lastPage = 0;
      appendPosition = 0;
      writeFileHeader();
    } catch (IOException e) {
      throw new NxException("IntToFixedByteMap", "[ERROR] clear IntToFixedByteMap", "An Exception is occurred during clearing IntToFixedByteMap : "
          + this.prefix, e);
    } finally {
      unlock();
    }
  }

  private void readFileHeader() throws NxException {
    ByteBuffer fileHeader = ByteBuffer.allocate(FILE_HEADER_SIZE);
    try {
      fileHeader.clear();
      fd.position(0);
      fd.read(fileHeader);
      fileHeader.flip();

      // Fewer than 20 bytes means the header is missing or truncated.
      if (fileHeader.remaining() != FILE_HEADER_SIZE) throw new IOException("Cannot read file header.");

      long h = fileHeader.getLong();
      if (h != FILE_HEADER_MAGIC) throw new IOException("Illegal file header number.");

      // Page and element sizes must match the constructor arguments, so a file can only be
      // reopened with the sizes it was created with.
      int headerPagesize = fileHeader.getInt();
      if (this.pagesize != headerPagesize)
        throw new IOException("Illegal page size : expected = " + this.pagesize + ", actual = " + headerPagesize);

      int headerElemsize = fileHeader.getInt();
      if (this.elemsize != headerElemsize)
        throw new IOException("Illegal element size : expected = " + this.elemsize + ", actual = " + headerElemsize);

      this.lastKey = fileHeader.getInt();
      // Restores the partly filled page from the slot right after the header.
      fd.read(writingVector);
    } catch (IOException e) {
      throw new NxException("IntToFixedByteMap", "[ERROR] read file header", "Cannot read file header : " + this.prefix, e);
    }
  }

  private void writeFileHeader() throws NxException {
    ByteBuffer fileHeader = ByteBuffer.allocate(FILE_HEADER_SIZE);
    try {
      fileHeader.clear();
      fileHeader.putLong(FILE_HEADER_MAGIC);
      fileHeader.putInt(this.pagesize);
      fileHeader.putInt(this.elemsize);
      fileHeader.putInt(lastKey);
      fileHeader.flip();

      fd.position(0);
      fd.write(fileHeader);
      // Every header write also persists the current writing page.
      fd.write(writingVector);
    } catch (IOException e) {
      throw new NxException("IntToFixedByteMap", "[ERROR] write file header", "Cannot write file header : " + this.prefix + ", pagesize = "
          + pagesize + ", elemsize = " + elemsize + ", lastDocID = " + lastKey, e);
    }
  }

  public void put(int key, byte[] data) throws NxException {
    put(key, data, 0, data.length);
  }

  /**
   * key must not exceed lastKey, so gaps cannot occur, and length must equal elemsize; that second
   * rule is checked only when assertions are enabled.
   */
  public void put(int key, byte[] data, int offset, int length) throws NxException {
    assert (elemsize == length) : elemsize + "," + length;

    lock();
    try {
      if (key > lastKey) throw new NxException("IntToFixedByteMap", "[ERROR] put data", "Input key cannot bigger than last key : lastKey = " + lastKey
          + ", input-key = " + key);

      // For example, key 1030 with 512 records per page gives page 2 at byte 48.
      int page = key / elemPerPage;
      int pos = (key % elemPerPage) * elemsize;

      // Writes to the current page go straight into writingVector without touching the cache.
      if (page == lastPage) {
        for (int i = 0; i < elemsize; i++) {
          writingVector[pos++] = data[offset + i];
        }

        if (key == lastKey) {
          appendPosition += elemsize;

          // A full page is handed to the cache as dirty and a fresh vector is started. With 512
          // records per page, appending key 511 fills page 0 and lastPage becomes 1.
          if (appendPosition == pagesize) {
            // currently appended page is full. must close this and start new page
            IntToFixedByteMapPage p = new IntToFixedByteMapPage(writingVector);
            p.dirty = true;
            cache.put(lastPage, p);

            writingVector = new byte[pagesize];
            appendPosition = 0;
            lastPage++;

            cache.done();
          }

          lastKey++;
        }
      } else {
        // Older pages are fetched through the cache and marked dirty, so releasePage will write
        // them back.
        IntToFixedByteMapPage p = (IntToFixedByteMapPage) cache.getPage(page);
        byte[] vector = p.vector;

        for (int i = 0; i < elemsize; i++) {
          vector[pos++] = data[offset + i];
        }

        p.dirty = true;
        cache.done();
      }
    } finally {
      unlock();
    }
  }

  public boolean get(int key, byte[] result) throws NxException {
    int page = key / elemPerPage;
    int pos = (key % elemPerPage) * elemsize;

    lock();
    try {
      // Keys not yet written return false and leave result untouched.
      if (key >= lastKey) return false;

      if (page == lastPage) {
        for (int i = 0; i < elemsize; i++) {
          result[i] = writingVector[pos + i];
        }
      } else {
        IntToFixedByteMapPage p = (IntToFixedByteMapPage) cache.getPage(page);
        byte[] vector = p.vector;

        for (int i = 0; i < elemsize; i++) {
          result[i] = vector[pos + i];
        }

        cache.done();
      }
    } finally {
      unlock();
    }

    return true;
  }

  /**
   * Packs the records for keys[from..to) back to back, so result needs (to - from) * elemsize
   * bytes. It returns false at the first unwritten key, with the earlier records already copied;
   * done() runs once in finally.
   */
  public boolean getBulk(int[] keys, int from, int to, byte[] result) throws NxException {
    lock();
    try {
      int writePos = 0;
      for (int i = from; i < to; i++) {
        int key = keys[i];
        if (key >= lastKey) return false;

        int page = key / elemPerPage;
        int pos = (key % elemPerPage) * elemsize;

        if (page == lastPage) {
          for (int j = 0; j < elemsize; j++) {
            result[writePos++] = writingVector[pos + j];
          }
        } else {
          IntToFixedByteMapPage p = (IntToFixedByteMapPage) cache.getPage(page);
          byte[] vector = p.vector;
          for (int j = 0; j < elemsize; j++) {
            result[writePos++] = vector[pos + j];
          }
        }
      }
    } finally {
      cache.done();
      unlock();
    }

    return true;
  }

  /**
   * Only pages below lastPage are on file, since page lastPage is writingVector. The offset skips
   * the header and the writing slot: page 2 with pagesize 4096 starts at 20 + 3 * 4096 = 12308.
   */
  public PagedObject loadPage(int pagenum) throws NxException {
    try {
      if (pagenum >= this.lastPage)
        throw new IOException("Illegal page number : maximum = " + this.lastPage + ", requested = " + pagenum);

      fd.position((long) FILE_HEADER_SIZE + (long) (pagenum + 1) * pagesize);
      byte[] vector = new byte[this.pagesize];
      fd.read(vector);
      return new IntToFixedByteMapPage(vector);
    } catch (IOException e) {
      throw new NxException("IntToFixedByteMap", "[ERROR] load page", "Cannot load page : " + this.prefix + ", pagenum = " + pagenum, e);
    }
  }

  /**
   * Only dirty pages are written back; clean ones are dropped.
   */
  public void releasePage(int pagenum, PagedObject pp) throws NxException {
    IntToFixedByteMapPage p = (IntToFixedByteMapPage) pp;

    if (p.dirty) {
      writePage(pagenum, p.vector);
    }

    p = null;
  }

  public void reduce() throws NxException {
    lock();
    try {
      cache.reduce();
    } catch (NxException e) {
      throw new NxException("IntToFixedByteMap", "[ERROR] reduce memory cache", "Cannot reduce memory cache.", e);
    } finally {
      unlock();
    }
  }

  private void writePage(int pagenum, byte[] vector) throws NxException {
    try {
      fd.position((long) FILE_HEADER_SIZE + (long) (pagenum + 1) * pagesize);
      fd.write(vector);
    } catch (IOException e) {
      throw new NxException("IntToFixedByteMap", "[ERROR] write page", "Cannot write page : " + this.prefix + "page = " + pagenum, e);
    }
  }

  static final class IntToFixedByteMapPage implements PagedObject {
    final byte[] vector;
    boolean dirty;

    IntToFixedByteMapPage(byte[] vector) {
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

  // routine for multi-threading
  @Override
  public void lock() {
    // Takes the map lock first and then the cache lock; unlock releases them in reverse order.
    super.lock();
    cache.lock();
  }

  @Override
  public void unlock() {
    if (cache != null) cache.unlock();
    super.unlock();
  }

  /**
   * Next key to append, equal to the number of records stored.
   */
  public int getLastKey() {
    return lastKey;
  }
}
