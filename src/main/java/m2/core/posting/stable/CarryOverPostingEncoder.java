package m2.core.posting.stable;

import aiur.nexus.common.NxException;

import java.nio.ByteBuffer;

import m2.core.posting.TermPostingIterator;

/**
 * Writes a chunk of descending doc IDs in the layout CarryOverPostingIterator reads: the first ID
 * as a big-endian int, then 32-bit words filled from bit 0. The first word holds 1 (count given),
 * the count minus one in 14 bits, the table set (0 small, 1 big) and the first selector; then
 * each following ID is stored as (previous - ID - 1) in the width the last selector chose. A
 * selector is written wherever the reader looks for one, and a word is written for every word
 * the reader loads. Both table sets are tried and the shorter chunk is kept.
 * <p>
 * One encoder serves one chunk at a time; each encodeDescendingIterator starts afresh.
 */
public class CarryOverPostingEncoder extends CarryOverConstant implements StablePostingEncoder {
	private static final int SMALL = 0;
	private static final int BIG = 1;

	private final int[] docs = new int[MAX_POSTING_LENGTH];
	private final int[] values = new int[MAX_POSTING_LENGTH];
	private int length;

	private int[][] words = new int[2][MAX_POSTING_LENGTH + 4];
	private int nWords;
	private ByteBuffer buffer = ByteBuffer.allocate(4 * (MAX_POSTING_LENGTH + 5));

	public CarryOverPostingEncoder() {
		init();
	}

	public void init() {
		length = 0;
		nWords = 0;
		buffer.clear();
		buffer.limit(0);
	}

	/**
	 * Adds the next, smaller ID: 1 when stored, 0 for a repeat of the last one or when the chunk
	 * is full.
	 */
	public int add(int docID) {
		if (length > 0) {
			if (docID == docs[length - 1])
				return 0;
			if (docID > docs[length - 1])
				throw new IllegalArgumentException(docID + "," + docs[length - 1]);
		}
		if (length == MAX_POSTING_LENGTH)
			return 0;
		docs[length++] = docID;
		return 1;
	}

	public boolean encode() {
		if (length == 0)
			return false;
		for (int i = 1; i < length; i++)
			values[i - 1] = docs[i - 1] - docs[i] - 1;

		int small = pack(SMALL, words[SMALL]);
		int big = pack(BIG, words[BIG]);
		int set = (small >= 0 && (big < 0 || small <= big)) ? SMALL : BIG;
		nWords = (set == SMALL) ? small : big;
		if (nWords < 0)
			return false;

		buffer.clear();
		buffer.putInt(docs[0]);
		for (int i = 0; i < nWords; i++)
			buffer.putInt(words[set][i]);
		buffer.flip();
		return true;
	}

	public boolean encodeDescendingIterator(TermPostingIterator iter) throws NxException {
		return encodeDescendingIterator(iter, MAX_POSTING_LENGTH);
	}

	/**
	 * Takes min(maxSize, iter.left()) IDs from the iterator, no more, and encodes them.
	 */
	public boolean encodeDescendingIterator(TermPostingIterator iter, int maxSize) throws NxException {
		init();
		int n = Math.min(Math.min(maxSize, iter.left()), MAX_POSTING_LENGTH);
		for (int i = 0; i < n; i++)
			add(iter.next());
		if (!encode())
			throw new NxException("CarryOverPostingEncoder", "[ERROR] encode posting",
					"Cannot encode posting : length = " + length);
		return true;
	}

	/**
	 * The chunk last encoded, from position 0 to its end. The buffer is reused by the next encode.
	 */
	public ByteBuffer toByteBuffer() {
		return buffer;
	}

	public int length() {
		return length;
	}

	public int last() {
		return (length == 0) ? -1 : docs[length - 1];
	}

	// True when values [from, from + count) each fit in width bits.
	private boolean fits(int from, int count, int width) {
		for (int i = from; i < from + count; i++) {
			int v = values[i];
			if (v < 0 || (width < 31 && (v >>> width) != 0))
				return false;
		}
		return true;
	}

	/**
	 * Packs the values into out with one table set, mirroring the reader's steps, and returns the
	 * number of words, or -1 when some value cannot be placed. At a selector the smallest width
	 * that holds every value of the run it starts is taken. With the big set a value above 30
	 * bits is reached through runs of one value in width 30, each ending with 2 spare bits, so its
	 * own selector sits in the current word and may choose 32.
	 */
	private int pack(int set, int[] out) {
		byte[] t30 = (set == SMALL) ? trans_B1_30_small : trans_B1_30_big;
		byte[] t32 = (set == SMALL) ? trans_B1_32_small : trans_B1_32_big;
		int nValues = length - 1;

		int huge = -1;
		if (set == BIG) {
			for (int i = 0; i < nValues; i++) {
				if ((values[i] >>> 30) != 0) {
					huge = i;
					break;
				}
			}
		}

		int n = 0;
		int word = 1 | ((length - 1) << 1) | (set << 15);
		int used = 16;
		int width = START_ROW;
		int i = 0;
		boolean first = true;
		while (first || i < nValues) {
			first = false;
			byte[] table;
			int avail;
			if (32 - used >= 2) {
				table = t32;
				avail = 32 - used - 2;
			} else {
				out[n++] = word;
				word = 0;
				used = 0;
				table = t30;
				avail = 30;
			}

			int sel = -1;
			int w = 0;
			int count = 0;
			for (int s = 0; s < 4; s++) {
				int cw = table[(width << 2) + s];
				if (huge >= 0 && i <= huge && (table != t32 || cw != ((i == huge) ? 32 : 30)))
					continue;
				int room = (table == t32 && avail < cw) ? 32 : avail;
				int k = Math.min(room / cw, nValues - i);
				if (fits(i, k, cw) && (sel < 0 || cw < w)) {
					sel = s;
					w = cw;
					count = k;
				}
			}
			if (sel < 0)
				return -1;

			word |= sel << used;
			used += 2;
			width = w;
			if (table == t32 && avail < w) {
				out[n++] = word;
				word = 0;
				used = 0;
			}
			for (int j = 0; j < count; j++) {
				word |= (values[i++] & bitMask[w]) << used;
				used += w;
			}
		}
		out[n++] = word;
		return n;
	}
}
