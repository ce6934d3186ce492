/*
 * Builds an in-memory posting list of strictly increasing document IDs. Each ID is stored as the
 * gap from the previous ID minus one, encoded as variable-length bytes appended to a growing
 * array. add feeds putVariableByte, which calls ensureCapacity before each write; writePos marks
 * the end of valid data and length counts stored IDs. writeTo and readFrom move the same three
 * header values plus the data bytes. iterator hands the array to TempPostingIterator, which
 * rebuilds IDs by summing gaps from -1.
 */
package m2.core.posting.dynamic;

import aiur.forge.util.ByteUtil;
import aiur.forge.util.vector.VectorReader;
import aiur.forge.util.vector.VectorWriter;
import aiur.nexus.common.NxException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import m2.core.posting.TermPostingIterator;

public class AscendingPosting implements DynamicPosting {

	private static final int INITIAL_DYNAMIC_BUFFER_SIZE = 4;

	/**
	 * Number of IDs stored; lastDocID is the newest one, or -1 when empty, so the first gap equals
	 * the first ID.
	 */
	public int length;
	public byte[] vector;
	/**
	 * Bytes of vector in use; bytes past it are spare capacity and are never written out.
	 */
	public int writePos;
	public int lastDocID;

	/**
	 * Largest gaps that fit in one, two, three or four 7-bit groups; anything larger takes five
	 * bytes.
	 */
	private static final int SINGLE_BYTE_LIMIT = (1 << 7) - 1;
	private static final int DOUBLE_BYTE_LIMIT = (1 << 14) - 1;
	private static final int TRIPLE_BYTE_LIMIT = (1 << 21) - 1;
	private static final int QUAD_BYTE_LIMIT = (1 << 28) - 1;

	public AscendingPosting() {
		vector = new byte[INITIAL_DYNAMIC_BUFFER_SIZE];
		writePos = 0;
		length = 0;
		lastDocID = -1;
	}

	public AscendingPosting(final VectorReader reader) throws NxException {
		readFrom(reader);
	}

	public AscendingPosting(final InputStream in) throws NxException {
		readFrom(in);
	}

	public int length() {
		return length;
	}

	public int last() {
		return lastDocID;
	}

	/**
	 * Counts the fields writeTo emits: the encoded sizes of length, lastDocID and the data size,
	 * plus the data bytes themselves.
	 */
	public int byteSize() {
		return ByteUtil.checkVbLengthInt(length) + ByteUtil.checkVbLengthInt(lastDocID)
				+ ByteUtil.checkVbLengthInt(writePos) + writePos;
	}

	public void writeTo(final VectorWriter writer) throws NxException {
		try {
			writer.writeVbInt(length);
			writer.writeVbInt(lastDocID);
			writer.writeVbInt(writePos);
			writer.write(vector, 0, writePos);
		} catch (final IOException e) {
			throw new NxException(AscendingPosting.class.getSimpleName(),
					"[ERROR] write posting",
					"Cannot write posting information : length = " + length + ", lastID = " + lastDocID
							+ ", dataLength = " + writePos, e);
		}
	}

	public void writeTo(final OutputStream out) throws NxException {
		try {
			ByteUtil.writeVbInt(out, length);
			ByteUtil.writeVbInt(out, lastDocID);
			ByteUtil.writeVbInt(out, writePos);
			out.write(vector, 0, writePos);
		} catch (final IOException e) {
			throw new NxException(AscendingPosting.class.getSimpleName(),
					"[ERROR] write posting",
					"Cannot write posting information : length = " + length + ", lastID = " + lastDocID
							+ ", dataLength = " + writePos, e);
		}
	}

	public void readFrom(final VectorReader reader) throws NxException {
		try {
			length = reader.readVbInt();
			lastDocID = reader.readVbInt();
			final int vsize = reader.readVbInt();
			// The array is sized exactly to the data and writePos is set to its end, so a later
			// add grows it through ensureCapacity and appends after the loaded gaps.
			vector = new byte[vsize];
			reader.read(vector, 0, vsize);
			writePos = vsize;
		} catch (final IOException e) {
			throw new NxException(AscendingPosting.class.getSimpleName(),
					"[ERROR] read posting", "Cannot read posting information.", e);
		}
	}

	public void readFrom(final InputStream in) throws NxException {
		try {
			length = ByteUtil.readVbInt(in);
			lastDocID = ByteUtil.readVbInt(in);
			final int vsize = ByteUtil.readVbInt(in);
			vector = new byte[vsize];
			new DataInputStream(in).readFully(vector, 0, vsize);
			writePos = vsize;
		} catch (final IOException e) {
			throw new NxException(AscendingPosting.class.getSimpleName(),
					"[ERROR] read posting", "Cannot read posting information.", e);
		}
	}

	/**
	 * Returns 1 when the ID is stored and 0 when it repeats the last one; a smaller ID throws.
	 * Because lastDocID starts at -1, every stored ID is at least 0, which keeps the iterators' -1
	 * end marker unambiguous.
	 */
	public int add(final int docID) {
		if (docID < lastDocID) {
			throw new IllegalArgumentException();
		} else if (docID == lastDocID) {
			return 0;
		}

		// Example: the first ID 5 is stored as 5 - (-1) - 1 = 5; adding 7 next stores 7 - 5 - 1 =
		// 1.
		final int diff = docID - lastDocID - 1;
		lastDocID = docID;
		putVariableByte(diff);
		length++;
		return 1;
	}

	private void ensureCapacity(final int len) {
		assert len >= 0 : len;
		assert writePos <= vector.length : writePos + "," + vector.length;

		if (writePos + len > vector.length) {
			// Grows by a fifth plus the needed bytes, and only the writePos bytes in use are
			// copied. Example: a full 4-byte array needing 2 more becomes (int)(4 * 1.2) + 2 = 6
			// bytes.
			final int newCapacity = (int) (vector.length * 1.2) + len;
			final byte[] newVector = new byte[newCapacity];
			System.arraycopy(vector, 0, newVector, 0, writePos);
			vector = newVector;
		}
	}

	// 7 bits per byte, low bits first; the high bit marks the last byte of a value
	private void putVariableByte(final int x) {
		assert x >= 0;
		// Example: 300 exceeds 127, so it takes two bytes: 300 & 0x7F = 44 (0x2C), then (300 >>>
		// 7) | 0x80 = 0x82.
		if (x <= SINGLE_BYTE_LIMIT) {
			ensureCapacity(1);
			vector[writePos++] = (byte) (x | 0x80);
		} else if (x <= DOUBLE_BYTE_LIMIT) {
			ensureCapacity(2);
			vector[writePos++] = (byte) (x & 0x7F);
			vector[writePos++] = (byte) ((x >>> 7) | 0x80);
		} else if (x <= TRIPLE_BYTE_LIMIT) {
			ensureCapacity(3);
			vector[writePos++] = (byte) (x & 0x7F);
			vector[writePos++] = (byte) ((x >>> 7) & 0x7F);
			vector[writePos++] = (byte) ((x >>> 14) | 0x80);
		} else if (x <= QUAD_BYTE_LIMIT) {
			ensureCapacity(4);
			vector[writePos++] = (byte) (x & 0x7F);
			vector[writePos++] = (byte) ((x >>> 7) & 0x7F);
			vector[writePos++] = (byte) ((x >>> 14) & 0x7F);
			vector[writePos++] = (byte) ((x >>> 21) | 0x80);
		} else {
			ensureCapacity(5);
			vector[writePos++] = (byte) (x & 0x7F);
			vector[writePos++] = (byte) ((x >>> 7) & 0x7F);
			vector[writePos++] = (byte) ((x >>> 14) & 0x7F);
			vector[writePos++] = (byte) ((x >>> 21) & 0x7F);
			vector[writePos++] = (byte) ((x >>> 28) | 0x80);
		}

	}

	/**
	 * The iterator gets the current array, writePos and length, so IDs added afterwards are not
	 * returned by it.
	 */
	public TermPostingIterator iterator() {
		return new TempPostingIterator(vector, writePos, length);
	}
}
