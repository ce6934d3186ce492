/*
 * Merges two or more term posting iterators into one union stream that returns each document id
 * once, largest first. The constructor reads one id ahead from every term into buffer. getNext
 * picks the largest buffered id and refills every term that held it, so each term must yield ids
 * in descending order and a negative id once exhausted. next hands out the id prepared on the
 * previous call and prepares the following one, so hasNext only checks that the prepared id is
 * non-negative. Weighted reads are refused with NxException.
 */
package m2.core.search.posting;

import aiur.nexus.common.NxException;

import m2.core.common.SearchWarningType;
import m2.core.posting.IDWeight;
import m2.core.posting.OperatedPostingIterator;
import m2.core.posting.TermPostingIterator;

public class TermOrPostingIterator implements OperatedPostingIterator {
	private TermPostingIterator[] pi;
	private int[] buffer;
	private int[] left;
	private int nextID;
	private int weight = 1;
	private int nextCount = 0;

	public TermOrPostingIterator(final TermPostingIterator[] piOrg) throws NxException {

		final int nPi = piOrg.length;
		assert(nPi >= 2):nPi;
		pi = new TermPostingIterator[nPi];
		left = new int[nPi];
		buffer = new int[nPi];

		System.arraycopy(piOrg, 0, pi, 0, nPi);
		for (int i = 0; i < nPi; i++) {
			left[i] = pi[i].left() - 1;
			buffer[i] = pi[i].next();
		}
		// Prepares the first union id so that hasNext is already correct before any call to next.
		nextID = getNext();
	}

	public int nextCount() {
		return nextCount;
	}

	public boolean hasNext() {
		return nextID >= 0;
	}

	public int next() throws NxException {
		final int returnID = nextID;
		nextID = getNext();
		if (returnID >= 0)
			++nextCount;
		return returnID;
	}

	// Returns the largest buffered id and advances every iterator that held it
	private int getNext() throws NxException {
		// Starting at -1 makes the result -1 once every buffer holds a negative id, which ends the
		// stream.
		int max = -1;

		for (int i = 0; i < buffer.length; i++) {
			if (buffer[i] > max)
				max = buffer[i];
		}

		for (int i = 0; i < buffer.length; i++) {
			if (buffer[i] == max) {
				buffer[i] = pi[i].next();
			}
		}

		return max;
	}

	public void nextAndWeight(final IDWeight idWeight) throws NxException {
		throw new NxException("TermOrPostingIterator", "[ERROR] next document and weight", "Unsupported method.");
	}

	public int guessedSize() {
		long guessedSum = 0;
		double rateSum = 0;
		for (final TermPostingIterator iterator : pi) {
			final float guessedSize = iterator.guessedSize();
			if (guessedSize < 0) {
				continue;
			}
			// One less than the term's reported count is used, and a term with no adjusted count
			// is skipped so the division below never divides by zero.
			final int nextCount = iterator.nextCount() > 0 ? iterator.nextCount() - 1 : 0;
			if (nextCount == 0) {
				continue;
			}
			// Weights each term's ratio of guessed size to ids read by its guessed size. For
			// example, sizes 100 and 50 with adjusted counts 10 and 5 give rates 10 and 10,
			// rateSum 1500 and guessedSum 150, so 20 union ids read estimate 200.
			rateSum += guessedSize / nextCount * guessedSize;
			guessedSum += guessedSize;
		}
		if (guessedSum == 0) {
			return 0;
		}
		return (int) (nextCount * (rateSum / guessedSum));
	}

	// DocIDIterator
	public int next(final int[] docs, final int from, final int to) throws NxException {
		int actualSize = 0;
		for (int i = from; i < to; ++i) {
			docs[i] = next();
			// The negative end id is still written into docs, but it is not counted in the
			// returned size.
			if (docs[i] < 0) { break; }
			++actualSize;
		}
		return actualSize;
	}

	public int nextAndWeight(final int[] docs, final int[] weights, final int from, final int to) throws NxException {
		throw new NxException("TermOrPostingIterator", "[ERROR] next documents and weights", "This method is not supported.");
	}

	public void setPostingWeight(final int weight) {
		this.weight = weight;
	}
	public int getPostingWeight() {return weight;}
	/**
	 * Upper bound for a union document: the sum of every term's maximum weight.
	 */
	public int getMaxWeight() {
		int weight = 0;
		for (int i = 0; i < pi.length; i++) {
			weight += pi[i].getMaxWeight();
		}
		return weight;
	}

	SearchWarningType warning = null;
	public SearchWarningType getWarning() { return warning; }
	public void setWarning(final SearchWarningType warning) { this.warning = warning; }

}
