/*
 * Adds weights from a second iterator onto the documents of a first one. The output holds exactly
 * the first iterator's ids, and a document also found in the second gets both weights summed
 * before scaling by the posting weight. The second iterator is read one entry ahead in the
 * constructor and moves forward only while its buffered id is larger than the first's current id,
 * so both must yield ids in descending order. Only weighted reads are supported.
 */
package m2.core.search.posting;

import aiur.nexus.common.NxException;

import m2.core.common.SearchWarningType;
import m2.core.posting.IDWeight;
import m2.core.posting.OperatedPostingIterator;

/**
 * Weighted sum posting iterator
 */
public class WeightAddPostingIterator implements OperatedPostingIterator {
	private OperatedPostingIterator firstIterator;
	private OperatedPostingIterator secondIterator;
	private IDWeight nextIDWeight;
	private IDWeight firstIDWeight;
	private IDWeight secondIDWeight;
	private int weight = 1; // For weighted search

	/**
	 * Constructor
	 *
	 * @exception NxException If the second iterator cannot be advanced.
	 */
	public WeightAddPostingIterator(final OperatedPostingIterator firstIterator, final OperatedPostingIterator secondIterator) throws NxException {
		this.firstIterator = firstIterator;
		this.secondIterator = secondIterator;
		nextIDWeight = new IDWeight();
		firstIDWeight = new IDWeight();
		secondIDWeight = new IDWeight();
		// Update secondIterator for the first
		secondIterator.nextAndWeight(secondIDWeight);
	}

	private int nextCount = 0;
	public int nextCount() {
		return nextCount;
	}

	/**
	 * Return doc ids and weights
	 */
	public void nextAndWeight(final IDWeight idWeight) throws NxException {
		firstIterator.nextAndWeight(firstIDWeight);
		// Skips second entries above the first's id; an entry below it stays buffered for later
		// calls. E.g. first at 8 with weight 3 and second buffered at 10, then 8 with weight 4,
		// gives id 8 and weight (3+4)*weight; had second gone from 10 to 6, the weight would be
		// 3*weight and 6 would stay buffered.
		while (secondIDWeight.id > firstIDWeight.id) {
			secondIterator.nextAndWeight(secondIDWeight);
		}
		idWeight.id = firstIDWeight.id;
		if (firstIDWeight.id == secondIDWeight.id) {
			idWeight.weight = (firstIDWeight.weight + secondIDWeight.weight) * weight;
		} else {
			idWeight.weight = firstIDWeight.weight * weight;
		}
		// Counts every call, including one that returns a negative end id.
		++nextCount;
	}

	public int guessedSize() {
		// Output ids are exactly the first iterator's, so its estimate is used unchanged.
		return firstIterator.guessedSize();
	}

	// DocIDIterator
	public int next() throws NxException {
		throw new NxException("WeightAddPostingIterator", "[ERROR] next document", "This method is not supported.");
	}

	public int next(final int[] docs, final int from, final int to) throws NxException {
		throw new NxException("WeightAddPostingIterator", "[ERROR] next documents", "This method is not supported.");
	}

	/**
	 * Return doc ids and weights
	 */
	public int nextAndWeight(final int[] docs, final int[] weights, final int from, final int to) throws NxException {
		int actualSize = 0;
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
	public void setPostingWeight(final int weight) { this.weight = weight; }
	public int getPostingWeight() { return weight; }
	public int getMaxWeight() {
		// Upper bound for a document that matches both inputs.
		return firstIterator.getMaxWeight() + secondIterator.getMaxWeight();
	}

	SearchWarningType warning = null;
	public SearchWarningType getWarning() { return warning; }
	public void setWarning(final SearchWarningType warning) { this.warning = warning; }

}
