/*
 * Provides an iterator that returns nothing from the start and can carry a SearchWarningType given
 * at construction, which getWarning then returns. Every read reports exhaustion immediately, so
 * callers can treat it like any other TermPostingIterator.
 */
package m2.core.posting;

import aiur.nexus.common.NxException;

import m2.core.common.SearchWarningType;

public class ZeroTermPostingIterator implements TermPostingIterator {
	/* (non-Javadoc)
	 * @see m2.core.posting.TermPostingIterator#left()
	 */
	@Override
	public int left() {
		return 0;
	}
	
	public ZeroTermPostingIterator() {}
	
	/**
	 * The warning passed here is what getWarning returns until setWarning replaces it.
	 */
	public ZeroTermPostingIterator(SearchWarningType warning) {
		this.warning = warning;
	}

	/* (non-Javadoc)
	 * @see m2.core.posting.TermPostingIterator#nextCount()
	 */
	@Override
	public int nextCount() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see m2.core.posting.TermPostingIterator#next()
	 */
	@Override
	public int next() throws NxException {
		return -1;
	}

	/* (non-Javadoc)
	 * @see m2.core.posting.TermPostingIterator#guessedSize()
	 */
	@Override
	public int guessedSize() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see m2.core.posting.TermPostingIterator#nextAndWeight(m2.core.posting.IDWeight)
	 */
	@Override
	public void nextAndWeight(IDWeight idWeight) throws NxException {
		// Signals exhaustion the same way next does, and reports weight 0 even though
		// getPostingWeight returns the stored weight, which is 1 by default.
		idWeight.id = -1;
		idWeight.weight = 0;
	}

	/* (non-Javadoc)
	 * @see m2.core.posting.TermPostingIterator#next(int[], int, int)
	 */
	@Override
	public int next(int[] docs, int from, int booleanSizeLimit) throws NxException {
		// Returns 0 without writing into docs, unlike the chained iterators, which write -1 into
		// the first slot.
		return 0;
	}

	/* (non-Javadoc)
	 * @see m2.core.posting.TermPostingIterator#nextAndWeight(int[], int[], int, int)
	 */
	@Override
	public int nextAndWeight(int[] docs, int[] weights, int from, int booleanSizeLimit) throws NxException {
		return 0;
	}

	/* (non-Javadoc)
	 * @see m2.core.posting.TermPostingIterator#setPostingWeight(int)
	 */
		private int weight = 1;
		/**
		 * The weight is stored and returned by both getters but is never attached to an ID,
		 * because no ID is ever produced.
		 */
		@Override
		public void setPostingWeight(int weight) {
			this.weight = weight;
		}

		/* (non-Javadoc)
		 * @see m2.core.posting.TermPostingIterator#getPostingWeight()
		 */
		@Override
		public int getPostingWeight() {
			return weight;
		}
		
		/* (non-Javadoc)
		 * @see m2.core.posting.TermPostingIterator#getMaxWeight()
		 */
		@Override
		public int getMaxWeight() {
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
