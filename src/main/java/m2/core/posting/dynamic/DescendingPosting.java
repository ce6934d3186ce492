/*
 * Builds the same gap-encoded posting list as the ascending version, but fills the byte array from
 * its end toward the front, so the newest gap always sits first at writePos. add and
 * putVariableByte work as there, and ensureCapacity moves the data to the end of a larger array;
 * the used region is vector.length - writePos bytes. Serialization writes that region as stored,
 * so it reads back with writePos at 0 and the gaps still newest first; this byte order differs
 * from the ascending format. iterator passes lastDocID to ReversePostingIterator, which steps back
 * through older IDs in descending order.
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

public class DescendingPosting implements DynamicPosting {

	private static final int INITIAL_DYNAMIC_BUFFER_SIZE = 4;

	public int length;
	public byte[] vector;
	public int writePos;
	public int lastDocID;

	private static final int SINGLE_BYTE_LIMIT = (1 << 7) - 1;
	private static final int DOUBLE_BYTE_LIMIT = (1 << 14) - 1;
	private static final int TRIPLE_BYTE_LIMIT = (1 << 21) - 1;
	private static final int QUAD_BYTE_LIMIT = (1 << 28) - 1;

	public DescendingPosting() {
		vector = new byte[INITIAL_DYNAMIC_BUFFER_SIZE];
		init();
	}

	public DescendingPosting(final VectorReader reader) throws NxException {
		readFrom(reader);
	}

	public DescendingPosting(final InputStream in) throws NxException {
		readFrom(in);
	}

	/**
	 * Empties the posting by moving writePos to the array end; the current array is kept at
	 * whatever size it has.
	 */
	public void init() {
		length = 0;
		lastDocID = -1;
		writePos = vector.length;
	}

	public int length() {
		return length;
	}

	public int last() {
		return lastDocID;
	}

	/**
	 * Data size is the span from writePos to the array end, counted the same way writeTo emits it.
	 */
	public int byteSize() {
		return ByteUtil.checkVbLengthInt(length) + ByteUtil.checkVbLengthInt(lastDocID)
				+ ByteUtil.checkVbLengthInt(vector.length - writePos) + vector.length - writePos;
	}

	public void writeTo(final VectorWriter writer) throws NxException {
		try {
			writer.writeVbInt(length);
			writer.writeVbInt(lastDocID);
			writer.writeVbInt(vector.length - writePos);
			writer.write(vector, writePos, vector.length - writePos);
		} catch (final IOException e) {
			throw new NxException(DescendingPosting.class.getSimpleName(),
					"[ERROR] write posting",
					"Cannot write posting information : length = " + length + ", lastID = "
							+ lastDocID + ", dataLength = " + (vector.length - writePos),
					e);
		}
	}

	public void writeTo(final OutputStream out) throws NxException {
		try {
			ByteUtil.writeVbInt(out, length);
			ByteUtil.writeVbInt(out, lastDocID);
			ByteUtil.writeVbInt(out, vector.length - writePos);
			out.write(vector, writePos, vector.length - writePos);
		} catch (final IOException e) {
			throw new NxException(DescendingPosting.class.getSimpleName(),
					"[ERROR] write posting",
					"Cannot write posting information : length = " + length + ", lastID = "
							+ lastDocID + ", dataLength = " + (vector.length - writePos),
					e);
		}
	}

	public void readFrom(final VectorReader reader) throws NxException {
		try {
			length = reader.readVbInt();
			lastDocID = reader.readVbInt();
			final int vsize = reader.readVbInt();
			vector = new byte[vsize];
			reader.read(vector, 0, vsize);
			// The whole loaded array is data, so writePos is 0 and the next add triggers growth.
			writePos = 0;
		} catch (final IOException e) {
			throw new NxException(DescendingPosting.class.getSimpleName(),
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
		} catch (final IOException e) {
			throw new NxException(DescendingPosting.class.getSimpleName(),
					"[ERROR] read posting", "Cannot read posting information.", e);
		}
		writePos = 0;
	}

	public int add(final int docID) {
		if (docID < lastDocID) {
			throw new IllegalArgumentException(docID + "," + lastDocID);
		} else if (docID == lastDocID) {
			return 0;
		}

		// Same gap rule as the ascending version: after 5, adding 7 stores 1.
		final int diff = docID - lastDocID - 1;
		lastDocID = docID;
		putVariableByte(diff);
		length++;
		return 1;
	}

	// Data grows toward the front of the array, so growing keeps it at the end
	private void ensureCapacity(final int len) {
		if (writePos - len < 0) {
			// Example: a 4-byte array with writePos 1 (3 bytes used) that needs 2 more grows to
			// (int)(4 * 1.2) + 2 = 6. The 3 bytes move to indexes 3..5 and writePos becomes 3.
			final int newCapacity = (int) (vector.length * 1.2) + len;
			final byte[] newVector = new byte[newCapacity];
			final int byteWrote = vector.length - writePos;
			System.arraycopy(vector, writePos, newVector, newCapacity - byteWrote, byteWrote);
			writePos = newCapacity - byteWrote;
			vector = newVector;
		}
	}

	// Written backwards so that reading forward yields low bits first, ending with the flagged byte
	private void putVariableByte(final int x) {
		// Example: 300 writes 0x82 at writePos - 1, then 0x2C just before it, so a forward read
		// sees 0x2C and then 0x82.
		if (x <= SINGLE_BYTE_LIMIT) {
			ensureCapacity(1);
			vector[--writePos] = (byte) (x | 0x80);
		} else if (x <= DOUBLE_BYTE_LIMIT) {
			ensureCapacity(2);
			vector[--writePos] = (byte) ((x >>> 7) | 0x80);
			vector[--writePos] = (byte) (x & 0x7F);
		} else if (x <= TRIPLE_BYTE_LIMIT) {
			ensureCapacity(3);
			vector[--writePos] = (byte) ((x >>> 14) | 0x80);
			vector[--writePos] = (byte) ((x >>> 7) & 0x7F);
			vector[--writePos] = (byte) (x & 0x7F);
		} else if (x <= QUAD_BYTE_LIMIT) {
			ensureCapacity(4);
			vector[--writePos] = (byte) ((x >>> 21) | 0x80);
			vector[--writePos] = (byte) ((x >>> 14) & 0x7F);
			vector[--writePos] = (byte) ((x >>> 7) & 0x7F);
			vector[--writePos] = (byte) (x & 0x7F);
		} else {
			ensureCapacity(5);
			vector[--writePos] = (byte) ((x >>> 28) | 0x80);
			vector[--writePos] = (byte) ((x >>> 21) & 0x7F);
			vector[--writePos] = (byte) ((x >>> 14) & 0x7F);
			vector[--writePos] = (byte) ((x >>> 7) & 0x7F);
			vector[--writePos] = (byte) (x & 0x7F);
		}

	}

	/**
	 * lastDocID is the starting value because the newest gap comes first. writePos and length are
	 * taken as they are now, so later adds stay unseen.
	 */
	public final TermPostingIterator iterator() {
		return new ReversePostingIterator(vector, lastDocID, writePos, length);
	}
}
