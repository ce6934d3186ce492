/*
 * Stores B-tree pages in one file laid out as a header, then fixed-size pages at FILE_HEADER_SIZE
 * + num * pagesize, then the free page list as 4-byte ints. The constructor either starts empty
 * state for a new file or reads and checks an existing header. getFreePage and releasePage recycle
 * page numbers through a stack, loadBucket and saveBucket move single pages, and close or flush
 * rewrite the header and free list. The free list's offset depends on nPage, so it follows the
 * last page.
 */
package m2.core.structure.btree;

import aiur.forge.io.VirtualRandomAccessFile;
import aiur.forge.util.ArrayUtil;
import aiur.forge.util.vector.ByteVector;
import aiur.nexus.common.NxException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import m2.core.structure.paged.PagedFileManager;
import m2.core.structure.paged.PagedObject;

/**
 * Paged B-tree file: a file header, fixed-size pages and a trailing free page list.
 */

public abstract class BTreeFile extends ReentrantLock implements PagedFileManager {
    /**
     * Header fields take 8+4+4+4+8+4 = 32 bytes: magic, page size, page count, root page,
     * vocabulary count and free page count, in the same order in readFileHeader and
     * writeFileHeader.
     */
    protected static final int FILE_HEADER_SIZE = 32; 
    protected static final long FILE_HEADER_MAGIC = -5883297251823314419L;
    protected static final int BTREE_ENTRY_SIZE = 4;
    
    /**
     * This range is checked only when creating a file; an opened file takes its page size from the
     * header.
     */
    protected static final int MIN_PAGESIZE = 1024;
    protected static final int MAX_PAGESIZE = 64 * 1024;
    protected static final int DEFAULT_PAGESIZE = 8192;
    protected static final int DEFAULT_ROOTSIZE = 16;
    
    protected final int dataSizeLimit;
    protected int pagesize;
    protected long nVocabulary;
    protected int nPage;
    protected int rootNum;
    protected String prefix; 
    /**
     * Only the first nFreePage slots of freePage are live; the array can be longer once
     * getFreePage has taken entries back off it.
     */
    private int nFreePage;
    private int[] freePage;
    private VirtualRandomAccessFile f;
    private ByteBuffer fileHeader;
    
    public BTreeFile(String prefix, boolean create, int pagesize) throws NxException {
    	boolean initialized = false;
    	try {
	        this.prefix = prefix;
	        f = new VirtualRandomAccessFile(prefix, create);
	        fileHeader = ByteBuffer.allocate(FILE_HEADER_SIZE + 4);
	
	        if (create) {
	            if (pagesize < MIN_PAGESIZE || pagesize > MAX_PAGESIZE) {
	                throw new IllegalArgumentException("Cannot set page size : " + f.getPrefixName() + ", " 
	                        + pagesize + "(" + MIN_PAGESIZE + " <= pagesize <= " + MAX_PAGESIZE + ")");
	            }            
	            
	            this.pagesize = pagesize;            
	            nVocabulary = 0;
	            nPage = 0;
	            nFreePage = 0;
	            freePage = new int[0];
	        } else {
	            readFileHeader();
	            // A pagesize of zero or less skips this comparison, so any stored page size is
	            // accepted.
	            if (pagesize > 0 && this.pagesize != pagesize) {
	                throw new IOException("Illegal page size : " + f.getPrefixName() + 
	                        ", readed = " + this.pagesize + ", input = " + pagesize);
	            }
	        }
	        initialized = true;
    	} catch (IOException e) {
    		throw new NxException("BTreeFile", "[ERROR] initialize BTreeFile", 
    				"Cannot create BTreeFile instance. " + 
    				"[prefix = " + prefix + "]", e);
    	} finally {
    		// Any failure, including the unchecked IllegalArgumentException or an NxException from
    		// readFileHeader, leaves initialized false, so the file is closed before the exception
    		// escapes.
    		if (!initialized) {
    			closeFileQuietly();
    		}
    	}
        
        // Computed after the try so it uses the page size read from the header when opening; e.g.
        // pagesize 8192 gives (8186 / 4) - 4 = 2046 - 4 = 2042.
        dataSizeLimit = ((this.pagesize - 6) 
        		/ BTREE_ENTRY_SIZE) - 4;
    }
    
    private void closeFileQuietly() {
        if (f != null) {
            try {
                f.close();
            } catch (IOException ignored) {
            }
            f = null;
        }
    }
    
    public long size() {
        return FILE_HEADER_SIZE + 4 + (long) nPage * pagesize;
    }
    
    public int getDataSizeLimit() {
        return dataSizeLimit;
    }
    
    private void readFileHeader() throws NxException {
    	try {
	        fileHeader.clear();
	        f.position(0);
	        f.read(fileHeader);
	        fileHeader.flip();
	        
	        // After flip, remaining() is the number of bytes actually read, so a file shorter than
	        // the header fails here.
	        if (fileHeader.remaining() < FILE_HEADER_SIZE) {
	            throw new IOException("Cannot read file header : " + f.getPrefixName());
	        }
	        
	        long fileHeaderMagic = fileHeader.getLong(); 
	        if  (fileHeaderMagic != FILE_HEADER_MAGIC) {
	            throw new IOException("Illegal file header : " + f.getPrefixName());
	        }
	                
	        pagesize = fileHeader.getInt(); 
	        nPage = fileHeader.getInt();
	        rootNum = fileHeader.getInt();
	        nVocabulary = fileHeader.getLong();
	        nFreePage = fileHeader.getInt();
	        
	        // The file must hold exactly header, pages and free list; e.g. 10 pages of 8192 bytes
	        // with 3 free pages expects 32 + 81920 + 12 = 81964 bytes.
	        long totalSize = FILE_HEADER_SIZE +
	        		(long) nPage * pagesize + nFreePage * 4;
	        
	        if (f.getTotalSize() != totalSize) {
	            throw new IOException("Illegal file size. [actual : " 
	            		+ f.getTotalSize() + "]" + "[expected : " + totalSize + "]");
	        }
	        
	        freePage = new int[nFreePage];     
	        if (nFreePage > 0) {
	            ByteBuffer freePageBuffer = ByteBuffer.allocate(nFreePage * 4);
	            // The free list is read from just past the last page, where writeFileHeader puts
	            // it.
	            f.position(FILE_HEADER_SIZE + (long) nPage * pagesize);
	            if (f.read(freePageBuffer) != nFreePage * 4) {
	                throw new IOException("Cannot read free page information : " + f.getPrefixName());
	            }
	            freePageBuffer.flip();
	            freePageBuffer.asIntBuffer().get(freePage);
	        }
    	} catch (IOException ioe) {
    		throw new NxException("BTreeFile", "[ERROR] read file header", 
    				"Cannot read file header.", ioe);
    	}
    }
    
    private void writeFileHeader() throws NxException {
    	try {
	        fileHeader.clear();
	        fileHeader.putLong(FILE_HEADER_MAGIC);
	        fileHeader.putInt(pagesize);
	        fileHeader.putInt(nPage);
	        fileHeader.putInt(rootNum);
	        fileHeader.putLong(nVocabulary);
	        fileHeader.putInt(nFreePage);
	        // Flipping limits the write to the 32 bytes just put, not the whole 36-byte buffer.
	        fileHeader.flip();
	        f.position(0);
	        f.write(fileHeader);
	       
	        // write free page 
	        if (nFreePage > 0) {
	            ByteBuffer freePageBuffer = ByteBuffer.allocate(nFreePage * 4);
	            // Only the first nFreePage entries are written; any spare array slots are dropped.
	            freePageBuffer.asIntBuffer().put(freePage, 0, nFreePage);
	            freePageBuffer.flip();
	            f.position(FILE_HEADER_SIZE + (long) nPage * pagesize);
	            int writeSize = f.write(freePageBuffer);
	            if (writeSize != nFreePage * 4) {
	                throw new IOException("Cannot write free page information : " + f.getPrefixName());
	            }
	        }
    	} catch (IOException ioe) {
    		throw new NxException("BTreeFile", "[ERROR] write file header", 
    				"Cannot write file header.", ioe);
    	}
    }

    /**
     * The header and free list are written before the file is closed, so the stored counts cover
     * every page handed out during this session.
     */
    protected void close() throws NxException {
    	try {    		
    		writeFileHeader();
    		f.close();
    		f = null;
    	} catch (IOException e) {
    		throw new NxException("BTreeFile", "[ERROR] close BTreeFile", 
    				"An Exception is occurred during closing BTreeFile.", e);
    	}
    }
    
    protected void flush() throws NxException {
    	try {
    		writeFileHeader();
    	} catch (NxException e) {
    		throw new NxException("BTreeFile", "[ERROR] flush BTreeFile", 
    				"An Exception is occurred during flushing BTreeFile.", e);
    	}
    }
    
    /**
     * Empties the file and resets the page and free-page counts, so the next getFreePage returns
     * page 0; pagesize and rootNum keep their values.
     */
    protected void clear() throws NxException {
    	try {
    		f.clear(); 
    	} catch (IOException e) {
    		throw new NxException("BTreeFile", "[ERROR] clear BTreeFile", 
    				"An Exception is occurred during clearing BTreeFile.", e);
    	}
    	
        nVocabulary = 0;
        nPage = 0;
        nFreePage = 0;
        freePage = new int[0];  
    }

    /**
     * Reuses the most recently released page first; with no free pages it appends a new one, e.g.
     * nPage 5 returns page 5 and leaves nPage at 6.
     */
    protected int getFreePage() {
        int ret;
        if (nFreePage > 0) {
            ret = freePage[--nFreePage];
        } else {
            ret = nPage++;
        }
        return ret;
    }
    
    /**
     * Grows the array by one slot only when every slot is in use; the page's contents are not
     * touched here.
     */
    protected void releasePage(int page) {
        if (nFreePage >= freePage.length) {
            freePage = ArrayUtil.reallocIncrease(freePage, freePage.length + 1);
        }
        freePage[nFreePage++] = page;
    }
    
    protected BTreeBucket loadBucket(int num) throws NxException {
        f.position(FILE_HEADER_SIZE + (long) num * pagesize);
        BTreeBucket bucket = null;
        try {
        	bucket = BTreeBucket.readFrom(f, pagesize);
        } catch (NxException e) {
        	throw new NxException("BTreeBucket", "[ERROR] load bucket(page)", 
        			"Cannot load bucket(page) " + 
        			"[pagenum = " + num + ", " + 
        			"pagesize = " + pagesize + "]", e);
        }
        
        // A freshly read page matches the file, so it is marked clean and tagged with its page
        // number; its first key is found once and cached on the bucket.
        bucket.setDirty(false);
        bucket.setPagenum(num);
        // cache the bucket's first key 
        ByteVector firstKey = new ByteVector();
        bucket.findFirstKey(firstKey);
        bucket.setFirstKey(firstKey);
        return bucket;
    }
    
    protected void saveBucket(int num, BTreeBucket bucket) throws NxException {
        // Clean buckets are skipped, so saving an unchanged page does no I/O.
        if (bucket.isDirty()) {
            f.position(FILE_HEADER_SIZE + (long) num * pagesize);
            try {
            	bucket.writeTo(f);
            } catch (NxException e) {
            	throw new NxException("BTreeBucket", "[ERROR] save bucket(page)", 
            			"Cannot save bucket(page) " + 
            			"[pagenum = " + num + "] " + 
            			"[entry size = " + bucket.entries + "]", e);
            }
        }
    }

	public PagedObject loadPage(int pagenum) throws NxException {
		return loadBucket(pagenum);
	}

	/**
	 * Releasing a paged object saves it if dirty; unlike releasePage(int), it does not add the
	 * page number to the free list.
	 */
	public void releasePage(int pagenum, PagedObject obj) throws NxException {
		saveBucket(pagenum, (BTreeBucket) obj);
		obj = null;
	}

	public String getName() {
		return "BTreeFile";
	}
}
