/*
 * Walks a descending posting's bytes forward from its start position, returning IDs from the
 * newest down. Each next returns the current lastDocID, then decodes one gap and subtracts gap + 1
 * to reach the previous ID. left counts the IDs still to return, and -1 marks exhaustion. The
 * batch methods repeat next, and every ID carries the one posting weight.
 */
package m2.core.posting.dynamic;

import aiur.nexus.common.NxException;

import m2.core.common.SearchWarningType;
import m2.core.posting.IDWeight;
import m2.core.posting.TermPostingIterator;

class ReversePostingIterator implements TermPostingIterator {

	private byte[] dynamic;
	private int readPos;
	private int lastDocID;
	private int left;
	private int postingLength;
	private int weight = 1;
	private int nextCount = 0;

	ReversePostingIterator(final byte[] array, final int last, final int position, final int len) {
		dynamic = array;
		readPos = position;
		left = len;
		postingLength = len;
		lastDocID = last;
	}

	/**
	 * Reads 7-bit groups, low bits first, until a byte with the high bit set. Bytes are
	 * sign-extended to int, but only the flagged last byte is negative, and it is masked with
	 * 0x7F. Example: 0x2C then 0x82 gives 44 | (2 << 7) = 300.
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

	public int nextCount() {
		return nextCount;
	}

	@Override
	public final int next() {
		if (left > 0) {
			--left;
			final int ret = lastDocID;
			// Example for IDs 5 and 7: returns 7, reads gap 1 and sets 7 - 1 - 1 = 5; then returns
			// 5, reads gap 5 and sets -1. The oldest ID's gap is also read, so exactly length gaps
			// are consumed.
			lastDocID = lastDocID - getVariableByte() - 1;
			++nextCount;
			return ret;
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

	/**
	 * Fills docs from 'from' until 'to' or exhaustion; the -1 end marker is written into its slot
	 * but is not counted in the returned size.
	 */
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
	 * All entries share one weight, so the maximum is that weight.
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
