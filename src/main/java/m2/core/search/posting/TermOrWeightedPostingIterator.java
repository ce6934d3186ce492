/*
 * Merges two or more term posting iterators into a weighted union. Each call yields the largest id
 * still buffered, with the summed weights of every term currently at that id, scaled by the
 * posting weight. The constructor pre-reads one id and weight per term into buffer, and
 * nextAndWeight advances only the terms it consumed, so terms must yield descending ids and a
 * negative id when exhausted. Only weighted reads work; next and the int-array next throw
 * NxException.
 */
package m2.core.search.posting;

import aiur.nexus.common.NxException;

import m2.core.common.SearchWarningType;
import m2.core.posting.IDWeight;
import m2.core.posting.OperatedPostingIterator;
import m2.core.posting.TermPostingIterator;

public class TermOrWeightedPostingIterator implements OperatedPostingIterator {
	private TermPostingIterator[] pi;
	private IDWeight[] buffer;
	private int[] left;
	private IDWeight nextIDWeight;
	private int weight = 1; // For weighted search

	public TermOrWeightedPostingIterator(final TermPostingIterator[] piOrg) throws NxException {
		final int nPi = piOrg.length;
		assert(nPi >= 2):nPi;
		pi = new TermPostingIterator[nPi];
		left = new int[nPi];
		buffer = new IDWeight[nPi];
		System.arraycopy(piOrg, 0, pi, 0, nPi);
		for (int i = 0; i < nPi; i++) {
			left[i] = pi[i].left() - 1;
			buffer[i] = new IDWeight();
			pi[i].nextAndWeight(buffer[i]);
		}
		nextIDWeight = new IDWeight();
	}

	private int nextCount = 0;
	public int nextCount() {
		return nextCount;
	}

	/**
	 * Return the doc id and the sum of weights
	 */
	public void nextAndWeight(final IDWeight idWeight) throws NxException {
		// Starting from -1 makes the result -1 once no buffer holds a non-negative id.
		idWeight.id = -1;
		idWeight.weight = 0;
		for (int i = 0; i < buffer.length; i++) {
			if (buffer[i].id > idWeight.id)
				idWeight.id = buffer[i].id;
		}

		// Example: buffered ids 9, 7, 9 with weights 2, 5, 3 and posting weight 2 give id 9 and
		// weight (2+3)*2 = 10, and only the first and third terms advance.
		for (int i = 0; i < buffer.length; i++) {
			if (buffer[i].id == idWeight.id) {
				idWeight.weight += buffer[i].weight;
				pi[i].nextAndWeight(buffer[i]);
			}
		}

		idWeight.weight *= weight;
		// Counts every call, including the one that returns the negative end id.
		++nextCount;
	}

	public int guessedSize() {
		long guessedSum = 0;
		double rateSum = 0;
		for (final TermPostingIterator iterator : pi) {
			final float guessedSize = iterator.guessedSize();
			final int nextCount = iterator.nextCount() > 0 ? iterator.nextCount() - 1 : 0;
			// A term not read past its first ID has no rate yet and is left out, as one side is
			// in OrWeightedPostingIterator.
			if (guessedSize <= 0 || nextCount == 0) {
				continue;
			}
			rateSum += guessedSize / nextCount * guessedSize;
			guessedSum += guessedSize;
		}
		if (guessedSum == 0) {
			return 0;
		}
		return (int) (nextCount * (rateSum / guessedSum));
	}

	// DocIDIterator
	public int next() throws NxException {
		throw new NxException("TermOrWeightedPostingIterator", "[ERROR] next document", "This method is not supported.");
	}

	public int next(final int[] docs, final int from, final int to) throws NxException {
		throw new NxException("TermOrWeightedPostingIterator", "[ERROR] next documents", "This method is not supported.");
	}

	/**
	 * Return doc ids and weights
	 */
	public int nextAndWeight(final int[] docs, final int[] weights, final int from, final int to) throws NxException {
		int actualSize = 0;
		// One IDWeight is reused for the whole batch; the end id and its weight are written into
		// the arrays but are not counted.
		final IDWeight idWeight = new IDWeight( -1, 0 );
		for (int i = from; i < to; ++i) {
			nextAndWeight( idWeight );
			docs[i] = idWeight.id;
			weights[i] = idWeight.weight;
			if (idWeight.id < 0) { break; }
			++actualSize;
		}
		return actualSize;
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
