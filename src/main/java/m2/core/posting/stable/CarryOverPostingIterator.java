/*
 * Decodes a strictly descending list of document IDs from a ByteBuffer. The constructor reads the
 * first ID as a raw int, then bit fields that give the posting count and choose which pair of
 * width tables to use. Each later ID is a gap minus one, stored in a bit field whose width comes
 * from a 2-bit selector looked up against the previous width.
 */
package m2.core.posting.stable;

import aiur.nexus.common.NxException;

import java.nio.ByteBuffer;

import m2.core.common.SearchWarningType;
import m2.core.posting.IDWeight;
import m2.core.posting.TermPostingIterator;

public class CarryOverPostingIterator extends CarryOverConstant implements
		TermPostingIterator {

	private int leftBits;
	private int currentWord;
	private int lastDoc;

	private IDWeight idWeight;
	private int nextCount = 0;

	private byte[] selector30;
	private byte[] selector32;
	private byte[] selector;
	private int bitsForWord;

	private int left;
	private int postingLength;

	private ByteBuffer input;

	private void initArray() {
		leftBits = -1;
		currentWord = 0;
	}

	private void getNextInt() {
		currentWord = input.getInt();
	}

	private void closeArray() {
	}

	/**
	 * Fields never span two words: if fewer than b bits remain, the rest of the word is dropped
	 * and a new 32-bit word is loaded.
	 */
	private int getBits(int b) {
		if (leftBits < b) {
			getNextInt();
			leftBits = 32;
		}
		int x = currentWord & bitMask[b];
		currentWord >>>= b;
		leftBits -= b;

		return x;
	}

	private int weight;

	public CarryOverPostingIterator(ByteBuffer buffer) {
		this.input = buffer;

		this.weight = 1;

		initArray();

		bitsForWord = 33;

		lastDoc = buffer.getInt();
		int nType = getBits(1);
		// Both branches hold the count minus one, so after the increment a stored 9 gives 10
		// postings and flag 0 gives 16384.
		if (nType == 1) {
			left = getBits(StablePostingEncoder.BITS_FOR_MAX_POSTING_LENGTH);
		} else {
			left = StablePostingEncoder.MAX_POSTING_LENGTH - 1;
		}

		left++;
		int tmp = getBits(1);
		selector30 = (tmp == 0) ? trans_B1_30_small : trans_B1_30_big;
		selector32 = (tmp == 0) ? trans_B1_32_small : trans_B1_32_big;
		selector = selector30;

		getCarrySelector();

		this.idWeight = new IDWeight();

		this.postingLength = left;
	}

	public void close() {
		closeArray();
	}

	// reads the 2-bit selector that picks the bit width of the following values
	private void getCarrySelector() {

		// The selector index is the previous width times 4 plus the 2 selector bits. If the new
		// width no longer fits, the next word is loaded and holds only values.
		if (leftBits >= 2) {
			selector = selector32;
			bitsForWord = selector[(bitsForWord << 2) + (currentWord & 3)];
			currentWord >>>= 2;
			leftBits -= 2;
			if (leftBits < bitsForWord) {
				getNextInt();
				leftBits = 32;
			}
		} else {
			selector = selector30;
			getNextInt();
			bitsForWord = selector[(bitsForWord << 2) + (currentWord & 3)];
			currentWord >>>= 2;
			leftBits = 30;
		}
	}

	private int decode() {
		// One selector serves every value that fits. For example, width 5 with 30 bits left gives
		// 6 values before the next selector is read.
		if (leftBits < bitsForWord) {
			// get next word
			getCarrySelector();
		}
		int x = (currentWord & bitMask[bitsForWord]) + 1;
		currentWord >>>= bitsForWord;
		leftBits -= bitsForWord;
		return x;
	}

	public int nextCount() {
		return nextCount;
	}

	public void nextAndWeight(IDWeight idWeight) throws NxException {
		idWeight.id = next();
		idWeight.weight = weight;
	}

	public int next() {
		int retID = lastDoc;

		// The returned ID was decoded on the previous call; after the last one, lastDoc becomes -1
		// and stays -1 on later calls.
		left--;

		if (left > 0) {
			lastDoc -= decode();
		} else
			lastDoc = -1;

		if (retID >= 0)
			nextCount++;

		return retID;
	}

	public int left() {
		return left;
	}

	public int guessedSize() {
		return postingLength;
	}

	public int next(int[] docs, int from, int to) throws NxException {
		int actualSize = 0;

		// The ending -1 is written into docs but is not counted in the result.
		for (int i = from; i < to; i++) {
			docs[i] = next();

			if (docs[i] < 0)
				break;

			actualSize++;
		}

		return actualSize;
	}

	public int nextAndWeight(int[] docs, int[] weights, int from, int to)
			throws NxException {
		int actualSize = 0;

		for (int i = from; i < to; i++) {
			docs[i] = next();
			weights[i] = weight;

			if (docs[i] < 0)
				break;

			actualSize++;
		}

		return actualSize;
	}

	public void setPostingWeight(int weight) {
		this.weight = weight;
	}

	public int getPostingWeight() {
		return this.weight;
	}

	public int getMaxWeight() { // posting level;
		return weight;
	}

	SearchWarningType warning = null;

	@Override
	public SearchWarningType getWarning() {
		return warning;
	}

	@Override
	public void setWarning(SearchWarningType warning) {
		this.warning = warning;
	}
}
