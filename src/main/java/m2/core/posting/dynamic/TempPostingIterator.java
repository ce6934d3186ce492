/*
 * Decodes an ascending posting forward from byte 0, rebuilding each ID by adding gap + 1 to the
 * previous one, starting from -1. left counts IDs still to return, next gives -1 once they are
 * used up, and limit is checked only by an assert. The batch methods loop over next, and every
 * entry has the single posting weight, 1 unless set.
 */
package m2.core.posting.dynamic;

import aiur.nexus.common.NxException;

import m2.core.common.SearchWarningType;
import m2.core.posting.IDWeight;
import m2.core.posting.TermPostingIterator;

class TempPostingIterator implements TermPostingIterator {

	private byte[] dynamic;
	private int readPos;
	private int lastDocID;
	private int left;
	private int postingLength;
	private int limit;
	private int weight = 1;
	private int nextCount = 0;

	TempPostingIterator(final byte[] array, final int limit, final int len) {
		dynamic = array;
		readPos = 0;
		this.limit = limit;
		left = len;
		postingLength = len;
		lastDocID = -1;
	}

	/**
	 * Same decoding as the reverse iterator: 7-bit groups low first, ending at the byte with the
	 * high bit set. Example: 0x85 alone gives 5.
	 */
	private int getVariableByte() {
		int num = 0;
		int shift = 0;
		int c = dynamic[readPos++];
		while ((c & 0x80) == 0) {
			num |= c << shift;
			c = dynamic[readPos++];
			shift += 7;
		}
		num |= (c & 0x7F) << shift;
		return num;
	}

	/**
	 * Counts next calls that returned an ID; calls after exhaustion do not raise it.
	 */
	public int nextCount() {
		return nextCount;
	}

	@Override
	public final int next() {
		if (left > 0) {
			--left;
			// Example: bytes 0x85, 0x81 give -1 + 5 + 1 = 5, then 5 + 1 + 1 = 7.
			lastDocID += getVariableByte() + 1;
			// readPos beyond limit would mean decoding ran past the posting's data into spare
			// capacity.
			assert (readPos <= limit) : readPos + "," + limit;
			++nextCount;
			return lastDocID;
		}
		return -1;
	}

	@Override
	public final int left() {
		return left;
	}

	@Override
	public int guessedSize() {
		return postingLength;
	}

	public void nextAndWeight(final IDWeight idWeight) throws NxException {
		idWeight.id = next();
		idWeight.weight = weight;
	}

	public int next(final int[] docs, final int from, final int to) throws NxException {
		int actualSize = 0;
		for (int i = from; i < to; i++) {
			docs[i] = next();
			if (docs[i] < 0) {
				break;
			}
			actualSize++;
		}
		return actualSize;
	}

	/**
	 * The weight is written into every visited slot, including the one holding the -1 end marker;
	 * the return value counts only real IDs.
	 */
	public int nextAndWeight(final int[] docs, final int[] weights, final int from, final int to)
			throws NxException {

		int actualSize = 0;
		for (int i = from; i < to; i++) {
			docs[i] = next();
			weights[i] = weight;
			if (docs[i] < 0) {
				break;
			}
			actualSize++;
		}
		return actualSize;
	}

	@Override
	public void setPostingWeight(final int weight) {
		this.weight = weight;
	}

	@Override
	public int getPostingWeight() {
		return weight;
	}

	/**
	 * Every entry has the same weight, so the maximum equals it.
	 */
	@Override
	public int getMaxWeight() {
		return weight;
	}

	@Override
	public SearchWarningType getWarning() {
		return warning;
	}

	@Override
	public void setWarning(final SearchWarningType warning) {
		this.warning = warning;
	}

	SearchWarningType warning = null;
}
