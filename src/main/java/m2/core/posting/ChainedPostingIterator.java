/*
 * Walks one ChainedPosting as a single ID stream: first the IDs of its in-memory part, then each
 * repository block from the newest sequence down to 0, with each block decoded by a
 * CarryOverPostingIterator. left counts down over the whole posting and is the only stop
 * condition, while iteratorLeft tracks the current part. Moving to the next block happens lazily
 * inside next. One ByteBuffer is reused across block loads and replaced only when the repository
 * reports it is too small.
 */
package m2.core.posting;

import aiur.forge.util.vector.ByteVector;
import aiur.nexus.common.NxException;

import java.nio.ByteBuffer;

import m2.core.common.SearchWarningType;
import m2.core.posting.stable.CarryOverPostingIterator;
import m2.core.posting.stable.StablePostingRepository;

class ChainedPostingIterator implements TermPostingIterator {
	/**
	 * Starting byte capacity of the block buffer; if a block needs more, repository.get returns
	 * the needed size as a negative number.
	 */
	private static final int INITIAL_BUFFER_SIZE = 10000;

	private ByteVector term;
	/**
	 * Offset of the next block to read; each successful get returns the offset of the block after
	 * it.
	 */
	private long offset;
	private int left;
	private int postingLength;
	private int iteratorLeft;
	private int sequence;
	private StablePostingRepository repository;
	private TermPostingIterator iter;
	private ByteBuffer buffer;
	/**
	 * One weight for every ID of the posting; nextAndWeight copies it and getMaxWeight returns the
	 * same value.
	 */
	private int weight = 1;
	
	public ChainedPostingIterator(ByteVector term, int length, int sequence, TermPostingIterator iterator, long offset, StablePostingRepository repository) {
		this.term = term;
		this.left = length;
		this.postingLength = length;
		this.sequence = sequence;
		this.offset = offset;
		this.iter = iterator;
		this.iteratorLeft = iterator.left();
		this.offset = offset;
		this.repository = repository;
		this.buffer = null;
	}
	
	
	private int nextCount = 0;
	/* (non-Javadoc)
	 * @see m2.core.posting.TermPostingIterator#nextCount()
	 */
	@Override
	public int nextCount() {
		return nextCount;
	}
	
	/* (non-Javadoc)
	 * @see m2.core.posting.TermPostingIterator#next()
	 */
	@Override
	public int next() throws NxException {
		if (left > 0) { 
			try {
				left--;
				// if inner buffer already consumed, allocate or reuse buffer and load new posting buffer from repository
				if (iteratorLeft -- > 0) {
					nextCount ++;
					return iter.next();
				}
				if (buffer == null)
					buffer = ByteBuffer.allocate(INITIAL_BUFFER_SIZE);
				// sequence starts at the owner's block count, so the first load fetches the newest
				// block; with 3 blocks the reads go 2, 1, 0.
				sequence--;
				long ret = repository.get(offset, term, sequence, buffer);
				// A negative result is the byte size the block needs; the buffer is regrown to
				// exactly that size and the read is retried once.
				if (ret < 0) {
					buffer = ByteBuffer.allocate((int)-ret);
					ret = repository.get(offset, term, sequence, buffer);
				}
				offset = ret;
				iter = new CarryOverPostingIterator(buffer);
				// Minus one for the ID returned just below.
				iteratorLeft = iter.left() - 1;
				assert (iteratorLeft >= 0) : iteratorLeft;
				nextCount ++;
				return iter.next();
			} catch (NxException e) {
				throw new NxException("ChainedPostingIterator", "[ERROR] next document", "Cannot retireve next document ID : term = " + term.toString(), e);
			}
		}
		// The batch methods stop at this -1.
		return -1;
	}

	/* (non-Javadoc)
	 * @see m2.core.posting.TermPostingIterator#left()
	 */
	@Override
	public int left() {
		return left;
	}

	/* (non-Javadoc)
	 * @see m2.core.posting.TermPostingIterator#guessedSize()
	 */
	@Override
	public int guessedSize() {
		return postingLength;
	}

	/* (non-Javadoc)
	 * @see m2.core.posting.TermPostingIterator#nextAndWeight(m2.core.posting.IDWeight)
	 */
	@Override
	public void nextAndWeight(IDWeight idWeight) throws NxException {
		idWeight.id =  next();
		idWeight.weight = this.weight;
	}

	/* (non-Javadoc)
	 * @see m2.core.posting.TermPostingIterator#next(int[], int, int)
	 */
	@Override
	public int next(int[] docs, int from, int to) throws NxException {
		int actualSize = 0;
		for (int i = from; i < to; i++) {
			// The first negative ID is still written into docs[i] but is not counted, so the
			// result is the number of valid IDs starting at docs[from].
			docs[i] = this.next();
			if (docs[i] < 0)
				break;
			actualSize++;
		}
		return actualSize;
	}

	/* (non-Javadoc)
	 * @see m2.core.posting.TermPostingIterator#nextAndWeight(int[], int[], int, int)
	 */
	@Override
	public int nextAndWeight(int[] docs, int[] weights, int from, int to) throws NxException {
		int actualSize = 0;
		for (int i = from; i < to; i++) {
			docs[i] = this.next();
			// The weight slot is filled even for the final -1 entry.
			weights[i] = this.weight;
			if (docs[i] < 0)
				break;
			actualSize++;
		}
		return actualSize;
	}

	/* (non-Javadoc)
	 * @see m2.core.posting.TermPostingIterator#setPostingWeight(int)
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
	public SearchWarningType getWarning() {
		return warning;
	}

	public void setWarning(SearchWarningType warning) {
		this.warning = warning;
	}
}
