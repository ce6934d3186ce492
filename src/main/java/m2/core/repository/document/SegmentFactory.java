/*
 * Lays out a batch of documents as one segment page and turns stored pages back into readable
 * segments. create writes a header, a fixed area with one entry per document (an int pointer into
 * the variable area, then the mutable fields) and a compressed variable area holding the immutable
 * fields; reconstruct checks the header and inflates the variable area into a full-size Segment.
 * readDocument and updateDocument expect such a reconstructed segment, since the stored pointers
 * are positions in the uncompressed layout. The codecs and scratch buffers are shared by all
 * calls, and close releases the codecs.
 */
package m2.core.repository.document;

import aiur.forge.util.ByteUtil;
import aiur.forge.util.vector.ByteVector;
import aiur.forge.util.vector.WritableByteVector;
import aiur.nexus.common.NxException;

import m2.core.repository.compress.SegmentCompressor;
import m2.core.repository.compress.SegmentDecompressor;
import m2.core.schema.DocumentSchema;
import m2.core.schema.FieldSetting;

public class SegmentFactory {

	/**
	 * Where a field lives: mutable fields sit in the fixed entry so they can be rewritten in
	 * place, immutable fixed-size fields in the variable area without a prefix, and other
	 * immutable fields in the variable area with a length prefix.
	 */
	private static final int
		TYPE_MUTABLE = 0,
		TYPE_IMMUTABLE_FIXED = 1,
		TYPE_IMMUTABLE_VARIABLE = 2;
	
	private final DocumentSchema schema;
	
	private SegmentCompressor compressor;
	private SegmentDecompressor decompressor;
	private final int compressType;
	
	private int
		nField,
		headerSize,
		fixedEntrySize;
	private FieldSetting[] fs;
	private int[] fieldType;
	private byte[] variableBuffer;
	private WritableByteVector fixedV, variableV;
	
	/******************************************************************
	 * Document reader, composer and updater in a Segment.
	 ******************************************************************/

	/**
	 * @param schema
	 * @param strCompressType
	 */
	public SegmentFactory(DocumentSchema schema, String strCompressType) {
		// If any step throws, the finally block closes whatever codecs were created; the nested
		// finally still closes the decompressor when closing the compressor fails.
		boolean constructed = false;
		try {
			compressType = Segment.convertCompressorType(strCompressType);
			compressor = Segment.getCompressor(compressType);
			decompressor = Segment.getDecompressor(compressType);
			this.schema = schema;
			updateSchema();
			variableBuffer = new byte[65536];
			fixedV = new WritableByteVector();
			variableV = new WritableByteVector();
			constructed = true;
		} finally {
			if(!constructed) {
				try {
					if(compressor != null)
						compressor.close();
				} finally {
					if(decompressor != null)
						decompressor.close();
				}
			}
		}
	}

	public void updateSchema() { 
		nField = schema.nField();
		fs = schema.getFields();
		headerSize = Segment.HEADER_SIZE; 
		fieldType = new int[nField];
		for(int i = 0; i < nField; i++) {
			if(fs[i].isMutable()) {
				// A mutable field must have a fixed size, since its slot in the fixed entry cannot
				// grow.
				assert(fs[i].fixed());
				fieldType[i] = TYPE_MUTABLE;
			} else if(fs[i].fixed()) {
				fieldType[i] = TYPE_IMMUTABLE_FIXED;
			} else {
				fieldType[i] = TYPE_IMMUTABLE_VARIABLE;
			}
		}
		// For two mutable fields of 4 and 8 bytes the entry size is 4 + 4 + 8 = 16 bytes per
		// document.
		fixedEntrySize = 4; // 4 = int : Pointer of variable data.
		for(int i = 0; i < nField; i++) {
			if(fieldType[i] == TYPE_MUTABLE) {
				fixedEntrySize += fs[i].size();
			}
		}
	}

	/**
	 * Reads a document in segment data.
	 * @param segment
	 * @param docID
	 * @return doc or null
	 */
	public Document readDocument(Segment segment, int docID) {
		
		assert(segment.checkMagic());
		
		int nDocument = segment.getNumDocument();
		// A docID past the stored count yields null rather than an exception.
		if(docID >= nDocument) return null;
		Document d = new Document(schema);

		// Entry of docID: with the 20-byte header and 16-byte entries, document 2 starts at 20 + 2
		// * 16 = 52.
		WritableByteVector fixed = new WritableByteVector(
				segment.getVector(), 
				headerSize + docID * fixedEntrySize,
				fixedEntrySize);
		WritableByteVector variable = new WritableByteVector(
				segment.getVector(), 
				fixed.readInt(), 
				0);

		// Fields are read in schema order, the same order create wrote them, so each read
		// continues where the previous one stopped.
		for(int i = 0; i < nField; i++) {
			switch(fieldType[i]) {
			case TYPE_MUTABLE:
				byte[] b = new byte[fs[i].size()];
				fixed.read(b);
				d.setField(i, b);
				break;
			case TYPE_IMMUTABLE_FIXED:
				b = new byte[fs[i].size()];
				variable.read(b);
				d.setField(i, b);
				break;
			case TYPE_IMMUTABLE_VARIABLE:
				int size = variable.readVbInt();
				b = new byte[size];
				variable.read(b);
				d.setField(i, b);
				break;
			}
		}
		return d;
	}

	/**
	 * Updates a document in segment data.
	 * @param segment
	 * @param docID
	 * @param d
	 * @throws NxException 
	 */
	public void updateDocument(Segment segment, int docID, Document d) throws NxException {

		assert(segment.checkMagic());
		
		int nDocument = segment.getNumDocument();
		if(docID >= nDocument) {
			throw new NxException(
					"SegmentFactory", "[ERROR] update document", 
					"Document does not exist in segment : " + docID);
		}
		WritableByteVector fixed = new WritableByteVector(
				segment.getVector(), 
				headerSize + docID * fixedEntrySize,
				fixedEntrySize);
		// Reading the pointer also moves past it to the mutable fields.
		WritableByteVector variable = new WritableByteVector(
				segment.getVector(), 
				fixed.readInt(), 
				0);
		// Only mutable fields are overwritten, in place in the fixed entry; the other fields in d
		// are ignored, and the segment is then marked dirty.
		for(int i = 0; i < nField; i++) {
			switch(fieldType[i]) {
			case TYPE_MUTABLE:
				fixed.write(d.getField(i));
				break;
			default:
			}
		}
		segment.setDirty(true);
		
	}
	
	/******************************************************************
	 * Segment composer and decomposer.
	 ******************************************************************/
	
	public int create(int segmentNo, Document[] document, WritableByteVector out)
		throws NxException {
		
		assert(out.vector == null || (out.start + out.length == out.vector.length))
			: out.start + "," + out.length + "," + out.vector.length;
		
		// Prepare entity.
		int nDocument = document.length;
		// First pass sizes both areas: a variable field costs its bytes plus the bytes of its
		// length prefix, a fixed immutable field only its bytes.
		int fixedSize = fixedEntrySize * nDocument;
		int variableSize = 0;

		for(int i = 0; i < nField; i++) {
			switch(fieldType[i]) {
			case TYPE_IMMUTABLE_FIXED:
				for(int j = 0; j < nDocument; j++)
					variableSize += (document[j].getField(i).length);
				break;
			case TYPE_IMMUTABLE_VARIABLE:
				for(int j = 0; j < nDocument; j++) {
					int size = (document[j].getField(i).length);
					variableSize += (size + ByteUtil.checkVbLengthInt(size));
				}
				break;
			}
		}
		int totalSize = headerSize + fixedSize + variableSize;

		// out is sized for the uncompressed page; if the compressed data still does not fit, the
		// compressor grows the array.
		if(out.vector == null || out.length < totalSize) {
			byte[] vector = new byte[totalSize];
			out.init(vector, 0, totalSize);
		}
		if(variableBuffer.length < variableSize) {
			variableBuffer = new byte[variableSize];
		}
		fixedV.init(out.vector, headerSize, fixedSize);
		variableV.init(variableBuffer, 0, variableSize);
		
		// Create new entity.
		int variablePosition = headerSize + fixedSize;
		// Each pointer is where the document's variable data will sit after decompression: with
		// variablePosition 52 and 10 bytes of variable data for the first document, the pointers
		// are 52 and then 62.
		for(int i = 0; i < nDocument; i++) {
			Document d = document[i];
			fixedV.writeInt(variablePosition + variableV.position());
			for(int j = 0; j < nField; j++) {
				byte[] b = d.getField(j);
				switch(fieldType[j]) {
				case TYPE_MUTABLE:
					fixedV.write(b);
					break;
				case TYPE_IMMUTABLE_FIXED:
					variableV.write(b);
					break;
				case TYPE_IMMUTABLE_VARIABLE:
					variableV.writeVbInt(b.length);
					variableV.write(b);
					break;
				}
			}
		}
		// Both areas must be filled exactly, which checks the first-pass sizing.
		assert(fixedV.left() == 0):fixedV.left();
		assert(variableV.left() == 0):variableV.left();

		// Compress variable area.
		out.init(out.vector, variablePosition, out.vector.length - variablePosition);
		try {
			compressor.encode(variableV, out);
		} catch(NxException e) {
			throw new NxException(
					"SegmentFactory", "[ERROR] create segment", 
					"Cannot decode segment : " + segmentNo, e);  
		}
		
		// Set header.
		int pageSize = headerSize + fixedSize + out.length;
		Segment header = new Segment(out.vector);
		header.setMagic();
		header.setSegmentNo(segmentNo);
		header.setFixedSize(fixedSize);
		header.setVariableSize(variableSize);
		header.setCompressedSize(out.length);
		header.setCompressType(compressType);
		header.setNumDocument(nDocument);
		
		// Reset buffer settings.
		out.init(out.vector, 0, pageSize);
		
		return pageSize;
		
	}
	
	public Segment reconstruct(int segmentNo, ByteVector in) throws NxException {
		
		// The header is read from the start of in.vector, so the page must begin at index 0.
		Segment header = new Segment(in.vector);
		int nDocument = header.getNumDocument(); 
		int fixedSize = fixedEntrySize * nDocument;
		int variableSize = header.getVariableSize();
		int compressedSize = header.getCompressedSize();
		int totalSize = headerSize + fixedSize + variableSize;
		
		// Check
		if(!header.checkMagic()) {
			throw new NxException(
					"SegmentFactory", "[ERROR] reconstruct segment", 
					"Invalid header.");
		}
		if(header.getSegmentNo() != segmentNo) {
			throw new NxException(
					"SegmentFactory", "[ERROR] reconstruct segment", 
					"Invalid segment number : input = " + segmentNo + ", actual = " +  header.getSegmentNo());
		}
		// A mismatch shows that the entry size computed from this schema differs from the one used
		// when the page was written.
		if(fixedSize != header.getFixedSize()) {
			throw new NxException(
					"SegmentFactory", "[ERROR] reconstruct segment", 
					"Invalid fixed-area size : input = " + fixedSize + ", actual = " +  header.getFixedSize());
		}
		if(compressType != header.getCompressType()) {
			throw new NxException(
					"SegmentFactory", "[ERROR] reconstruct segment", 
					"Invaild compress format.");
		}
		assert(headerSize + fixedSize + compressedSize == in.length)
			:headerSize + "," + fixedSize + "," + compressedSize + "," + in.length;
		
		int variablePosition = headerSize + fixedSize;
		// The result holds the uncompressed page: header and fixed area are copied unchanged, then
		// the variable area is inflated to exactly variableSize bytes after them.
		Segment result = new Segment(totalSize);
		System.arraycopy(
				in.vector, 0, 
				result.getVector(), 0, 
				variablePosition);
		
		WritableByteVector 
			inV = new WritableByteVector(in.vector, variablePosition, compressedSize),
			outV = new WritableByteVector(result.getVector(), variablePosition, variableSize);
		try {
			decompressor.decode(inV, outV);
		} catch(NxException e) {
			throw new NxException(
					"SegmentFactory", "[ERROR] reconstruct segment", 
					"Cannot decode segment : " + segmentNo, e);  
		}
		
		return result;
		
	}

	public void close() {
		try {
			compressor.close();
		} finally {
			decompressor.close();
		}
	}

}
