/*
 * Stores the documents of one collection in an append-only data file of segments, each holding
 * documentPerSegment documents. addDocument buffers documents in writingDocument until a segment
 * is full; writeNewSegment then serializes the segment through SegmentFactory, appends it at
 * writePosition and records its position and size in the SegmentAllocationTable. Reads and updates
 * of documents in written segments go through a MemoryCache of Segment pages, backed by loadPage
 * and releasePage. The object is its own ReentrantLock; its stateful public methods take that lock
 * together with the cache lock, and the counters and pending buffer persist through the .info
 * file.
 */
package m2.core.repository;

import aiur.forge.io.VirtualRandomAccessFile;
import aiur.forge.util.vector.WritableByteVector;
import aiur.nexus.common.NxException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.RepositorySettingType;
import m2.core.repository.document.Document;
import m2.core.repository.document.Segment;
import m2.core.repository.document.SegmentFactory;
import m2.core.schema.DocumentSchema;
import m2.core.schema.FieldSetting;
import m2.core.structure.MemoryCache;
import m2.core.structure.paged.PagedFileManager;
import m2.core.structure.paged.PagedObject;

public class RepositoryFile extends ReentrantLock implements PagedFileManager {

    private static final long serialVersionUID = 3904963070684837433L;
    /**
     * Offset into a stored segment where the in-place rewrite in updateSegment begins; bytes
     * before it are never rewritten.
     */
    private static final int FILE_HEADER_SIZE = 20;
    private static final long FILE_HEADER_MAGIC = -4730375744532112626L;
    private static final int FILE_CAPACITY = 1024 * 1024 * 1024;
    private final DocumentSchema schema;
    private final FieldSetting[] fieldSetting;
    private final RepositorySettingType setting;
    private final File satFile;
    private final RepositoryInfoFile infoFile;
    private SegmentAllocationTable sat;
    private VirtualRandomAccessFile fd;
    private final String prefix;
    private final SegmentFactory factory;
    /**
     * Built with this object as its PagedFileManager, so it obtains and gives back Segment pages
     * through loadPage and releasePage.
     */
    private MemoryCache cache = new MemoryCache(this);
    /**
     * Byte offset where the next segment is appended. It starts at the file's total size and
     * advances by each segment's size.
     */
    private long writePosition;
    /**
     * Serialization buffer reused for every new segment instead of allocating one per segment.
     */
    private WritableByteVector writeVector;
    private WritableByteVector readVector;
    //document, segment writing buffer

    //must be saved or restored
    private int lastDocNumber;
    /**
     * documentPerSegment, lastDocNumber and writingDocument are saved by writeInfoFile and
     * restored by readInfoFile, so buffered documents survive a restart. A new repository uses 8
     * documents per segment.
     */
    private int documentPerSegment;
    private Document[] writingDocument;
    /**
     * Number of the segment being filled in writingDocument, kept equal to lastDocNumber /
     * documentPerSegment.
     */
    private int workingSegment;

    private CollectionSettingType collectionSetting;

    /**
     * Creates the directories, builds the .repository, .sat and .info names as baseDir +
     * collection ID + suffix, then opens or creates the storage in init. No separator is inserted
     * after baseDir, so baseDir must end with one.
     */
    public RepositoryFile(CollectionSettingType cs, boolean create, String baseDir) throws NxException {
	this.collectionSetting = cs;
	this.setting = cs.getRepositorySetting();
	this.schema = new DocumentSchema(cs);
	this.factory = new SegmentFactory(schema, setting.getCompressType());
	this.fieldSetting = schema.getFields();

	(new File(cs.getBaseDirectory())).mkdirs();
	(new File(baseDir)).mkdirs();

	prefix = new StringBuilder(baseDir).
		append(cs.getId()).append(".repository").
		toString();
	satFile = new File(new StringBuilder(prefix).append(".sat").toString());
	infoFile = new RepositoryInfoFile(new File(new StringBuilder(prefix).append(".info").toString()));

	writeVector = new WritableByteVector();
	readVector = new WritableByteVector();

	init(create);
    }

    /**
     * On create, starts empty with 8 documents per segment; otherwise restores the counters and
     * the pending buffer from the info file. In both cases the working segment is recomputed and
     * writing resumes at the end of the data file.
     */
    private void init(boolean create) throws NxException {

	lock();

	try {
	    if (create) {
		lastDocNumber = 0;
		documentPerSegment = 8;
		writingDocument = new Document[documentPerSegment];
	    } else {
		readInfoFile();
	    }

	    sat = new SegmentAllocationTable(satFile, create, true);

	    //for append
	    workingSegment = lastDocNumber / documentPerSegment;
	    fd = new VirtualRandomAccessFile(prefix, create, FILE_CAPACITY);
	    writePosition = fd.getTotalSize();
	} catch (IOException e) {
	    throw new NxException("RepositoryFile", "[ERROR] initialize RepositoryFile", new StringBuilder("Cannot open RepositoryFile : ").append(prefix).toString(), e);
	} catch (NxException e) {
	    throw new NxException("RepositoryFile", "[ERROR] initialize RepositoryFile", new StringBuilder("Cannot open RepositoryFile : ").append(satFile.getAbsolutePath()).toString(), e);
	} finally {
	    unlock();
	}
    }

    private void readInfoFile() throws NxException {
	infoFile.read();

	this.documentPerSegment = infoFile.getDocumentPerSegment();
	this.lastDocNumber = infoFile.getLastDocNumber();
	this.collectionSetting = infoFile.getSetting();
	this.writingDocument = infoFile.getWritingDocument();
    }

    private void writeInfoFile() throws NxException {
	infoFile.setDocumentPerSegment(documentPerSegment);
	infoFile.setLastDocNumber(lastDocNumber);
	infoFile.setSetting(collectionSetting);
	infoFile.setWritingDocument(writingDocument);
	infoFile.write();
    }

    public String getName() {
	return new StringBuilder("DocumentFile : ").append(prefix).toString();
    }

    public int docNumber() {
	return lastDocNumber;
    }

    /**
     * The cache is closed first, while fd is still open, because releasePage writes dirty segments
     * to fd; the SAT and info file are saved afterwards. factory.close runs even if these steps
     * fail, and the fields are nulled only after unlock, so unlock still releases the cache lock.
     */
    public void close() throws NxException {
	lock();

	try {
	    try {
		cache.close();
		fd.close();
		sat.save();

		writeInfoFile();
	    } finally {
		factory.close();
	    }
	} catch (IOException e) {
	    throw new NxException("RepositoryFile", "[ERROR] close RepositoryFile", "An Exception is occurred during closing RepositoryFile.", e);
	} finally {
	    unlock();
	    cache = null;
	    fd = null;
	    sat = null;
	}

    }

    public void flush() throws NxException {
	lock();
	// lock() took this cache's lock, so the reference is kept to release that same lock after
	// cache is replaced; calling unlock() would instead target the new cache, whose lock is not
	// held.
	MemoryCache lockedCache = cache;

	try {
	    cache.close();
	    sat.save();

	    writeInfoFile();
	    cache = new MemoryCache(this);
	} finally {
	    lockedCache.unlock();
	    super.unlock();
	}
    }

    /**
     * Discards cached pages, closes the data file and starts over as a fresh repository. init
     * locks this object again, which its reentrant lock allows.
     */
    public void clear() throws NxException {
	lock();

	try {
	    cache.clear();
	    fd.close();
	    init(true);
	} catch (IOException e) {
	    throw new NxException("RepositoryFile", "[ERROR] clear RepositoryFile", "An Exception is occurred during clearing RepositoryFile.", e);
	} finally {
	    unlock();
	}
    }

    /**
     * Puts the document into its slot of the current segment buffer and writes the segment out
     * when the last slot fills. E.g. with 8 per segment and lastDocNumber 15, pos is 7: segment 1
     * is written, workingSegment becomes 2 and lastDocNumber 16.
     */
    public void addDocument(Document d) throws NxException {
	lock();
	try {
	    int pos = lastDocNumber % documentPerSegment;
	    writingDocument[pos] = d;

	    if (pos + 1 == documentPerSegment) {
		writeNewSegment(workingSegment, writingDocument);
		workingSegment++;

		// Clearing the slots keeps getDocument from returning documents of the written segment for
		// numbers in the new working segment.
		for (int i = 0; i < documentPerSegment; i++) {
		    writingDocument[i] = null;
		}
	    }

	    lastDocNumber++;
	} catch (NxException e) {
	    throw new NxException("RepositoryFile", "[ERROR] add document", new StringBuilder("Cannot add document : ").append(prefix).append(", Document Number : ").append(lastDocNumber).toString(), e);
	} finally {
	    unlock();
	}
    }

    /**
     * Maps docNo to segment docNo / documentPerSegment and slot docNo % documentPerSegment; e.g.
     * docNo 19 with 8 per segment is slot 3 of segment 2. Numbers past the working segment, and
     * empty slots of the working segment, give null.
     */
    public Document getDocument(int docNo) throws NxException {
	//a kind of error?
	if (docNo < 0) {
	    return null;
	}

	lock();

	try {
	    int segNumber = docNo / documentPerSegment;
	    int pos = docNo % documentPerSegment;

	    //invalid
	    if (segNumber > workingSegment) {
		return null;
	    } //read from writing buffer
	    else if (segNumber == workingSegment) {
		// Returns copy() of the buffered document rather than the buffered instance itself.
		return writingDocument[pos] == null ? null : writingDocument[pos].copy();
	    } //read from file
	    else {
		Segment segment = (Segment) cache.getPage(segNumber);
		Document d = factory.readDocument(segment, pos);
		// Each getPage is paired with done() once the document has been read out of the segment.
		cache.done();
		return d;
	    }

	} catch (NxException e) {
	    throw new NxException("RepositoryFile", "[ERROR] add document", new StringBuilder("Cannot add document : ").append(prefix).append(", Document Number : ").append(docNo).toString(), e);
	} finally {
	    unlock();
	}

    }

    /**
     * Copies into original only the fields the update supplies (non-null). It never copies the
     * schema's ID field and copies only mutable fields, so all other fields keep their stored
     * values.
     */
    private void updateDocumentField(Document original, Document update) throws NxException {

	int idIndex = schema.getIdIndex();
	for (int i = 0; i < fieldSetting.length; i++) {
	    byte[] data = update.getField(i);

	    if (data != null && idIndex != i && fieldSetting[i].isMutable()) {
		original.setField(i, data);
	    }
	}

    }

    /**
     * Merges the update into the stored document. A buffered document is changed in place. For a
     * written segment, the merged document goes back into the cached Segment, and the file copy is
     * rewritten only when releasePage finds that segment dirty. A missing document raises
     * NxException.
     */
    public void updateDocument(int docNo, Document d) throws NxException {

	lock();

	try {
	    int segNumber = docNo / documentPerSegment;
	    int pos = docNo % documentPerSegment;

	    //invalid
	    if (segNumber > workingSegment) {
		throw new NxException("RepositoryFile", "[ERROR] update document", new StringBuilder("Document does not exist : ").append(docNo).toString());

	    } else if (segNumber == workingSegment) {	//update writing buffer
		if (writingDocument[pos] == null) {
		    throw new NxException("RepositoryFile", "[ERROR] update document", new StringBuilder("Document does not exist : ").append(docNo).toString());
		}
		updateDocumentField(writingDocument[pos], d);
	    } else {	//update file
		Segment segment = (Segment) cache.getPage(segNumber);
		Document original = factory.readDocument(segment, pos);
		updateDocumentField(original, d);
		factory.updateDocument(segment, pos, original);

		cache.done();
	    }

	} catch (NxException e) {
	    throw new NxException("RepositoryFile", "[ERROR] update document", new StringBuilder("Cannot update document : ").append(prefix).append(", Document Number : ").append(docNo).toString(), e);
	} finally {
	    unlock();
	}

    }

    /**
     * Append-only: a segment number below sat.last() is rejected. The write vector is reset to its
     * whole backing array at offset 0 so factory.create can reuse it. Returns the file offset
     * where the segment was written.
     */
    private long writeNewSegment(int segNum, Document[] document) throws NxException {
	try {

	    if (segNum < sat.last()) {
		throw new IOException(new StringBuilder("Cannot insert between segments(append only) : ").append(segNum).toString());
	    }

	    if (writeVector.vector != null) {
		writeVector.init(writeVector.vector, 0, writeVector.vector.length);
	    }

	    int size = factory.create(segNum, document, writeVector);
	    fd.position(writePosition);
	    fd.write(writeVector.vector, writeVector.start, writeVector.length);
	    sat.append(segNum, writePosition, size);

	    long wrotePos = writePosition;
	    writePosition += size;
	    return wrotePos;
	} catch (IOException e) {
	    throw new NxException("RepositoryFile", "[ERROR] write new segment", new StringBuilder("Cannot write segment : ").append(segNum).toString(), e);
	}
    }

    /**
     * Looks up the segment's offset and size in the SAT and rejects a negative offset or a
     * non-positive size. It then grows the shared read vector if it is too small, reads exactly
     * size bytes and rebuilds the Segment from them.
     */
    private Segment readSegment(int segNum) throws NxException {
	long pos = sat.getPosition(segNum);
	int size = sat.getSize(segNum);
	try {
	    //1st check
	    if (pos < 0 || size <= 0) {
		throw new IOException(new StringBuilder("Invalid segment position and size : ").append(segNum).toString());
	    }

	    if (readVector.vector == null || readVector.vector.length < size) {
		byte[] vector = new byte[size];
		readVector.init(vector, 0, size);
	    }

	    readVector.init(readVector.vector, 0, size);
	    fd.position(pos);
	    fd.read(readVector.vector, 0, size);

	    return factory.reconstruct(segNum, readVector);
	} catch (IOException e) {
	    throw new NxException("RepositoryFile", "[ERROR] read segment", new StringBuilder("Cannot read segment : segment ID = ").append(segNum).append(", position = ").append(pos).append(", size = ").append(size).toString(), e);
	} catch (NxException e) {
	    throw new NxException("RepositoryFile", "[ERROR] read segment", new StringBuilder("Cannot read segment : segment ID = ").append(segNum).append(", position = ").append(pos).append(", size = ").append(size).toString(), e);
	}

    }

    /**
     * Rewrites in place only getFixedSize() bytes, starting FILE_HEADER_SIZE bytes into the stored
     * segment and taken from the same offset of the segment's vector; the other stored bytes are
     * left as they are. Only segments already listed in the SAT may be rewritten.
     */
    private void updateSegment(Segment segment) throws NxException {
	int segNum = segment.getSegmentNo();
	try {
	    //1st check(should be used AssertionError)
	    if (segNum >= sat.last()) {
		throw new IOException(new StringBuilder("Invalid segment ID : ").append(segNum).toString());
	    }

	    long pos = sat.getPosition(segNum);
	    int size = sat.getSize(segNum);

	    if (pos < 0 || size <= 0) {
		throw new IOException(new StringBuilder("Invalid segment position and size : ").append(segNum).toString());
	    }

	    int fixedPosition = FILE_HEADER_SIZE;
	    int fixedSize = segment.getFixedSize();

	    fd.position(pos + fixedPosition);
	    fd.write(segment.getVector(), fixedPosition, fixedSize);

	} catch (IOException exception) {
	    throw new NxException("RepositoryFile", "[ERROR] update segment", new StringBuilder("Cannot update segment : ").append(segNum).toString(), exception);
	}
    }

    public PagedObject loadPage(int pagenum) throws NxException {
	return readSegment(pagenum);
    }

    /**
     * A segment that is not dirty is released without any write.
     */
    public void releasePage(int pagenum, PagedObject obj) throws NxException {
	Segment segment = (Segment) obj;
	if (segment.getDirty()) {
	    updateSegment((Segment) obj);
	}
	obj = null;
    }

    public void reduce() throws NxException {
	lock();
	try {
	    cache.reduce();
	} catch (NxException e) {
	    throw new NxException("RepositoryFile", "[ERROR] reduce memory cache", "Cannot reduce memory cache.", e);
	} finally {
	    unlock();
	}
    }

    public long size() throws IOException {
	return fd.getTotalSize();
    }

    public DocumentSchema getSchema() {
	return schema;
    }

    public MemoryCache getCache() {
	return cache;
    }

    /**
     * Lock order is this object first, then the cache. unlock releases them in reverse and skips
     * the cache once close has set it to null.
     */
    @Override
    public void lock() {
	super.lock();
	cache.lock();
    }

    @Override
    public void unlock() {
	if (cache != null) {
	    cache.unlock();
	}
	super.unlock();
    }
}
