/*
 * Builds a fixed-size-element map file in one sequential pass: keys must arrive as 0, 1, 2, ...
 * and each element is copied into an in-memory buffer that goes to disk whole each time it fills.
 * The file is a 20-byte header, then one page slot reserved for the last, partly filled page, then
 * the full pages in key order. Call close last: it writes the remaining full pages, moves the
 * leftover partial page into writingVector, and only then writes the header and that reserved
 * slot.
 */
package m2.core.structure;

import aiur.forge.io.VirtualRandomAccessFile;
import aiur.nexus.common.NxException;

import java.io.IOException;
import java.nio.ByteBuffer;

public class IntToFixedByteMapBuilder {
	private static final int FILE_HEADER_SIZE = 20;
	private static final long FILE_HEADER_MAGIC = -4730375744532112626L;
	private static final int FILE_CAPACITY = 1024*1024*1024;
	private static final int BUFFER_SIZE = 1024*1024;
	private final VirtualRandomAccessFile fd;

	private final String prefix;
	private final int elemsize;
	private final int pagesize;
	private final int elemPerPage;
	private final byte[] buffer;
	
	private final byte[] writingVector;
	
	private final int pagePerBuffer;
	private int lastKey;
	private int lastPage;
	private int appendPosition;

	public IntToFixedByteMapBuilder(String name, int elemsize, int pagesize) throws NxException {
		this(name, elemsize, pagesize, FILE_CAPACITY, BUFFER_SIZE);
	}
	
	public IntToFixedByteMapBuilder(String name, int inElemsize, int inPagesize, int fileChunkSize, int bufferSize) throws NxException {
		this.prefix = name;
		this.elemsize = inElemsize;
		this.pagesize = inPagesize;
		
		/* 고정길이 맵에서 페이지크기는 원소의 정수배로 가져가야 한다. */
		if(pagesize % elemsize != 0) {
			throw new IllegalArgumentException("pagesize must be multiple of elemsize : pagesize = " + 
					inPagesize + ", elemsize = " + inElemsize);	
		}

		/* 버퍼의 사이즈도 페이지 크기의 정수배로 가져가야 한다. */
		if(bufferSize % pagesize != 0) {
			throw new IllegalArgumentException("bufferSize must be multiple of pagesize : pagesize = " + 
					inPagesize + ", bufferSize = " + bufferSize);	
		}
				
		this.elemPerPage = pagesize / elemsize;
		this.pagePerBuffer = bufferSize / pagesize;
		this.buffer = new byte[bufferSize];
		this.writingVector = new byte[pagesize];
		
		try {
			fd = new VirtualRandomAccessFile(prefix, true, fileChunkSize);
		} catch (IOException e) {
			throw new NxException(
				"IntToFixedByteMapBuilder", 
				"[ERROR] initialize IntToFixedByteMapBuilder",
				"Cannot create IntToFixedByteMapBuilder instance : " + prefix + 
				" elemsize = " + inElemsize + 
				", pagesize = " + inPagesize +
				", filechunksize = " + fileChunkSize,
				e
				);
		}
		
		this.lastKey = 0;
		this.lastPage = 0;
		this.appendPosition = 0;
	}

	public String getName() {
		return "IntToFixedByteMap : " + prefix;
	}
	
	public long size() {
		// Full pages plus the reserved tail slot; e.g. elemPerPage 512 and lastKey 1000 give
		// 1000/512 + 1 = 2 pages, so 20 + 2*pagesize, which is the file length after close.
		return FILE_HEADER_SIZE + ((lastKey / elemPerPage) + 1) * (long) pagesize;
	}
	
	public int elemsize() {
		return elemsize;
	}
	
	private void writeFileHeader() throws NxException {
		ByteBuffer fileHeader = ByteBuffer.allocate(FILE_HEADER_SIZE);
		try {
			fileHeader.clear();
						
			// Big-endian (the ByteBuffer default): 8-byte magic, then pagesize, elemsize and the
			// element count, 20 bytes in all.
			fileHeader.putLong(FILE_HEADER_MAGIC);
			fileHeader.putInt(pagesize);
			fileHeader.putInt(elemsize);
			fileHeader.putInt(lastKey);
			
			fileHeader.flip();
			fd.position(0);
			fd.write(fileHeader);
			fd.write(writingVector);
			
		} catch (IOException e) {
			throw new NxException(
				"IntToFixedByteMapBuilder", 
				"[ERROR] write file header",
				"Cannot write file header: " + prefix + ", pagesize = " + pagesize + ", elemsize = " + elemsize + ", lastDocID = " + lastKey, 
				e
				);
		}
	}

	public void put(int key, byte[] data) throws NxException {
		assert elemsize == data.length : elemsize + "," + data.length;
		
		// 작성 중에 일정 영역으로 순서대로 들어와야 한다.
		if(key != lastKey) { 
			throw new NxException(
				"IntToFixedByteMapBuilder", 
				"[ERROR] put data",
				"Input key cannot bigger than last key : lastKey = " + lastKey + ", input-key = " + key
				);
		}
		
		// 버퍼에 적재후 추가			
		for (int i = 0; i < elemsize; i++) {
			buffer[appendPosition++] = data[i];
		}
		
		if(appendPosition == buffer.length) {
			try {
				// The +1 skips the reserved tail slot, and lastPage counts buffer flushes, so with
				// pagesize 4096 and pagePerBuffer 256 the first flush goes to 20 + 4096 and the
				// second to 20 + 257*4096.
				long pos = FILE_HEADER_SIZE + (pagePerBuffer * (long)lastPage + 1) * (long)pagesize;
				fd.position(pos);
				fd.write(buffer);
			} catch (IOException e) {
				throw new NxException(
					"IntToFixedByteMapBuilder", 
					"[ERROR] write page",
					"Cannot write page : " + prefix + "page = " + lastPage, 
					e
					);
			}

			appendPosition = 0;
			lastPage++;
		}
		lastKey++;
	}
	
	public void close() throws NxException {
		try {
			// Only whole pages go to the page area; e.g. 10000 buffered bytes with pagesize 4096
			// write 8192 bytes, and the last 1808 move to writingVector.
			int nPage = appendPosition / pagesize;
			int writeSize = nPage * pagesize;
			
			long pos = FILE_HEADER_SIZE + (pagePerBuffer * (long)lastPage + 1) * (long)pagesize;
			fd.position(pos);
			fd.write(buffer, 0, writeSize);
			
			System.arraycopy(buffer, writeSize, writingVector, 0, appendPosition - writeSize);
			
			writeFileHeader();
			fd.close();
		} catch (IOException e) {
			throw new NxException("IntToFixedByteMapBuilder", "[ERROR] close IntToFixedByteMapBuilder", 
					"An Exception is occurred during closing IntToFixedByteMapBuilder : " + prefix,
					e);
		}
	}
}
