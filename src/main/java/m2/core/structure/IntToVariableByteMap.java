/*
 * Stores a variable-length byte value per int key in two files: the bytes are appended to a paged
 * data file, and a 12-byte record with the 8-byte offset and 4-byte length is stored under the key
 * in a fixed-size map. Reads fetch that record first and then the bytes it points to. Every public
 * operation that touches the files holds this object's own lock, since positionBuffer and the bulk
 * arrays are scratch space reused on each call.
 */
package m2.core.structure;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 가변 길이 데이터를 저장하기 위한 클래스
 * 
 * 이 클래스는 생성자를 통해 생성되며 로딩을 위한 별도의 make 를 이용하지 않는다.
 */
public class IntToVariableByteMap extends ReentrantLock implements IntToByteMap {
	private static final long serialVersionUID = 756670884619874118L;
	private final int POSITION_DATA_SIZE = 12;
	private final String positionFilename;
	private final String dataFilename;
	private final String prefix;
	
	private final byte[] workBuffer;
	private final byte[] positionBuffer = new byte[POSITION_DATA_SIZE];
	private final byte[] bulkBuffer;
	private final long[] positionBulkBuffer;
	private final int[] lengthBulkBuffer;
	
	private final IntToFixedByteMap positionFile;
	private final AppendOnlyPagedFile dataFile;
	
	public IntToVariableByteMap(String prefix, boolean create, int pagesize, int largeFileSize, int bulkFactor) throws NxException {
		this.prefix = prefix;
		
		this.positionFilename = prefix + ".position";
		this.dataFilename = prefix + ".data";
		
		// The bulk arrays hold bulkFactor records, so getBulk can serve at most bulkFactor keys
		// per call.
		this.bulkBuffer = new byte[POSITION_DATA_SIZE * bulkFactor];
		this.workBuffer = new byte[pagesize];
		
		this.positionBulkBuffer = new long[bulkFactor];
		this.lengthBulkBuffer = new int[bulkFactor];
		
		try {
			// Both files share pagesize and largeFileSize, and create is passed through to each.
			this.positionFile = new IntToFixedByteMap(positionFilename, create, POSITION_DATA_SIZE, pagesize, largeFileSize);
			this.dataFile = new AppendOnlyPagedFile(dataFilename, create, pagesize, largeFileSize);	
		} catch (NxException e) {
			throw new NxException(
				"IntToVariableByteMap", 
				"[ERROr] initialize IntToVariableByteMap",
				"Cannot create IntToVariableByteMap instance : " + prefix,
				e
				);
		}
	}
	
	/**
	 * Closes the data file before the position file; if either throws, the cause is wrapped and
	 * the lock is still released.
	 */
	public void close() throws NxException {
		lock();
		try {
			dataFile.close();
			positionFile.close();
		} catch (NxException e) {
			throw new NxException("IntToVariableByteMap", "[ERROR] close IntToVariableByteMap", 
					"An Exception is occurred during closing IntToVariableByteMap : " + prefix,
					e);
		} finally {
			unlock();
		}
	}
	
	public int entrySize() {
		return dataFile.getCurrentSize();
	}
	
	/**
	 * @see m2.core.structure.IntToByteMap#flush
	 */
	@Override
	public void flush() throws NxException {
		lock();
		try {
			positionFile.flush();
			dataFile.flush();
		} finally {
			unlock();
		}
	}
	
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("<b>" + prefix + "</b> : ");
		// Integer division to MB, so a file under 1 MB shows as 0MB.
		buf.append("data file size = " + (int)(dataFile.size() / (1024 * 1024)) + "MB<br>");
		buf.append("position file size = " + (int)(positionFile.size() / (1024 * 1024)) + "MB<br>");
		return buf.toString();
	}

	/**
	 * 이 매니저를 위한 작업 버퍼의 크기를 확인
	 * 가장 빈번하게 유지되는 페이지 단위와 동일
	 * @return 작업 버퍼의 크기 확인
	 */
	public int workBufferSize() {
		return workBuffer.length;
	}

	/**
	 * @see m2.core.structure.IntToByteMap#getName()
	 */
	public String getName() {
		return "IntToVariableByteMap : " + prefix;
	}

	/**
	 * @see m2.core.structure.IntToByteMap#size()
	 */
	@Override
	public long size() {
		return dataFile.size() + positionFile.size();
	}

	/**
	 * @see m2.core.structure.IntToByteMap#clear()
	 */
	@Override
	public void clear() throws NxException {
		lock();
		try {
			positionFile.clear();
			dataFile.clear();
		} finally {
			unlock();
		}
	}

	/**
	 * @see m2.core.structure.IntToByteMap#put(int, byte[])
	 */
	@Override
	public void put(int key, byte[] data) throws NxException {
		lock();
		try {
			// The data is appended before its record is stored, so a failed append leaves no
			// record pointing at it.
			long offset = dataFile.append(data, 0, data.length);
			VectorUtil.writeLong(positionBuffer, 0, offset);
			VectorUtil.writeInt(positionBuffer, 8, data.length);
			positionFile.put(key, positionBuffer);
		} finally {
			unlock();
		}
	}

	/**
	 * @see m2.core.structure.IntToByteMap#put(int, byte[], int, int)
	 */
	@Override
	public void put(int key, byte[] data, int offset, int length) throws NxException {
		lock();
		try {
			long off = dataFile.append(data, offset, length);
			VectorUtil.writeLong(positionBuffer, 0, off);
			VectorUtil.writeInt(positionBuffer, 8, length);
			positionFile.put(key, positionBuffer);
		} finally {
			unlock();
		}
	}

	/**
	 * @see m2.core.structure.IntToByteMap#get(int, byte[])
	 */
	@Override
	public boolean get(int key, byte[] result) throws NxException {
		lock();
		try {
			// A missing key returns false without touching result.
			if(!positionFile.get(key, positionBuffer)) { return false; }
					
			long readPosition = VectorUtil.readLong(positionBuffer, 0);
			int readLength = VectorUtil.readInt(positionBuffer, 8);
			
			return dataFile.get(readPosition, readLength, result);
		} finally {
			unlock();
		}
	}

	/**
	 * @see m2.core.structure.IntToByteMap#getBulk(int[], int, int, byte[])
	 */
	@Override
	public boolean getBulk(int[] keys, int from, int to, byte[] result) throws NxException {
		lock();
		try {
			// bulkBuffer holds records back to back, 12 bytes each, so record i starts at 12*i;
			// e.g. the third key's offset is read at 24 and its length at 32.
			if(!positionFile.getBulk(keys, from, to, bulkBuffer)) { return false; }
						
			int readPos = 0;
			for (int i = 0; i < to - from; i++) {
				positionBulkBuffer[i] = VectorUtil.readLong(bulkBuffer, readPos);
				readPos += 8;
				lengthBulkBuffer[i] = VectorUtil.readInt(bulkBuffer, readPos);
				readPos += 4;
			}
			// The decoded arrays are valid only up to to - from, which is passed as the count.
			return dataFile.getBulk(positionBulkBuffer, lengthBulkBuffer, to - from, result);
		} finally {
			unlock();
		}
	}
	
	@Override
	public void lock() {
		super.lock();
	}
	
	@Override
	public void unlock() {
		super.unlock();
	}

}
