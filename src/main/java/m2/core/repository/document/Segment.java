package m2.core.repository.document;

import m2.core.repository.compress.GzipSegmentCompressor;
import m2.core.repository.compress.GzipSegmentDecompressor;
import m2.core.repository.compress.SegmentCompressor;
import m2.core.repository.compress.SegmentDecompressor;
import m2.core.structure.paged.PagedObject;
import m2.core.util.vector.BackingByteVector;

/**
 * Layout: a 20-byte header, a fixed area of one entry per document, then the variable area, which
 * is compressed on disk and plain after reconstruct.
 */
public class Segment extends BackingByteVector implements PagedObject {

	/**
	 * Capped at 255 because the document count is stored in one unsigned byte.
	 */
	public static final int MAX_NUM_OF_DOCUMENT = 0xFF;
	/**
	 * 2 + 16 + 1 + 1 = 20 bytes.
	 */
	public static final int HEADER_SIZE
		= 2 // Magic header
			+ 4 * 4 // int * 4
			+ 1 // Compress type
			+ 1; // Number of documents
	
	/**
	 * Offsets are magic 0, segment number 2, fixed size 6, variable size 10, compressed size 14,
	 * compress type 18 and document count 19. The last byte ends at 20, which equals HEADER_SIZE.
	 */
	private static final int 
		POS_MAGICHEADER = 0,
		POS_SEGMENT_NO = POS_MAGICHEADER + 2,
		POS_FIXED_SIZE = POS_SEGMENT_NO + 4,
		POS_VARIABLE_SIZE = POS_FIXED_SIZE + 4,
		POS_COMPRESSED_SIZE = POS_VARIABLE_SIZE + 4,
		POS_TYPE_OF_COMPRESS = POS_COMPRESSED_SIZE + 4,
		POS_NUM_OF_DOC = POS_TYPE_OF_COMPRESS + 1;
					
	private boolean
		isDirty;
	
	private static final byte[] MAGIC_HEADER = { 0x55, (byte)0xA1 };
	
	private Segment() {
	}
	
	public Segment(int pagesize) {
		// Only the magic is written. Every other header field starts as zero.
		vector = new byte[pagesize];
		setMagic();
		isDirty = false;
	}
	
	public Segment(byte[] b) {
		// Wraps the array without copying it and without checking the magic.
		vector = b;
		isDirty = false;
	}
	
	
	public void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}
	
	public boolean getDirty() {
		return isDirty;
	}
	
	public int size() {
		return vector.length;
	}

	/************************************************************
	 * Header operations
	 ************************************************************/
	
	/**
	 * Set magic header. (writes MAGIC_HEADER byte array.)
	 */
	void setMagic() {
		vector[0] = MAGIC_HEADER[0];
		vector[1] = MAGIC_HEADER[1];
	}
	
	/**
	 * Check magic headers.
	 * @return True, if header is correct magic header.
	 * @see setMagic()
	 */
	boolean checkMagic() {
		if(vector[0] == MAGIC_HEADER[0] && vector[1] == MAGIC_HEADER[1])
			return true;
		else 
			return false;
	}
	
	/**
	 * Set segment number.
	 * @param no
	 */
	void setSegmentNo(int no) {
		writeInt(POS_SEGMENT_NO, no);
	}
	
	/**
	 * @return Segment number.
	 */
	public int getSegmentNo() {
		return readInt(POS_SEGMENT_NO);
	}
	
	/**
	 * Set fixed-max-part size in segment. (it means sum of size of entries in fixed-max-part.)
	 * @param size
	 */
	void setFixedSize(int size) {
		writeInt(POS_FIXED_SIZE, size);
	}
	
	/**
	 * Returns fixed-max-part size in segment. (it means sum of size of entries in fixed-max-part.)
	 * @return size
	 */
	public int getFixedSize() {
		return readInt(POS_FIXED_SIZE);
	}

	/**
	 * Set variable-max-part size in segment, before compressing. 
	 * Sum of data size of entries in variable-max-part.
	 * @param size
	 */
	void setVariableSize(int size) {
		writeInt(POS_VARIABLE_SIZE, size);
	}
	
	/**
	 * Returns variable-max-part size in segment, before compressing. 
	 * Sum of data size of entries in variable-max-part.
	 * @return size
	 */
	public int getVariableSize() {
		return readInt(POS_VARIABLE_SIZE);
	}
	
	/**
	 * Set size of compressed variable-max-part block.
	 * @param size
	 */
	void setCompressedSize(int size) {
		writeInt(POS_COMPRESSED_SIZE, size);
	}
	
	/**
	 * @return size of compressed variable-max-part block.
	 */
	public int getCompressedSize() {
		return readInt(POS_COMPRESSED_SIZE);
	}
	
	/**
	 * Set compress type. Number of compressor.
	 * @param type
	 */
	void setCompressType(int type) {
		assert( type >= 0 && type <= 255 ):type;
		vector[POS_TYPE_OF_COMPRESS] = (byte)type;
	}
	
	/**
	 * @return compress type. Number of compressor.
	 */
	public int getCompressType() {
		// The mask reads the byte as unsigned, giving 0 to 255.
		return vector[POS_TYPE_OF_COMPRESS] & 0xFF; // 0xFF = 255
	}
	
	/**
	 * @param num
	 */
	void setNumDocument(int num) {
		assert( num >= 0 && num <= MAX_NUM_OF_DOCUMENT ):num;
		vector[POS_NUM_OF_DOC] = (byte)num;
	}
	
	/**
	 * @return number of documents in Segment.
	 */
	public int getNumDocument() {
		return vector[POS_NUM_OF_DOC] & 0xFF; // 0xFF = 255
	}
	
	
	/************************************************************
	 * Compression operations
	 ************************************************************/
	public static final int convertCompressorType(String type) {
		// Every name, including an unknown name or null, maps to type 1.
		if("NONE".equalsIgnoreCase(type))
			return 1;
		else if("LOW".equalsIgnoreCase(type))
			return 1;
		else if("DEFAULT".equalsIgnoreCase(type))
			return 1;
		else if("HIGH".equalsIgnoreCase(type))
			return 1;
		else
			return 1;
	}


	/**
	 * Only type 1 is known, and any other type throws. Each call returns a new instance that the
	 * caller must close.
	 */
	public static final SegmentCompressor getCompressor(int type) {
		switch(type) {
		case 1:
			return new GzipSegmentCompressor(1);
		default:
			throw new IllegalArgumentException("Illegal compress option.");
		}
	}

	public static final SegmentDecompressor getDecompressor(int type) {
		switch(type) {
		case 1:
			return new GzipSegmentDecompressor();
		default:
			throw new IllegalArgumentException("Illegal compress option.");
		}
	}
	
}
