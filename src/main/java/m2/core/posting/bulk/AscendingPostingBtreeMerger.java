/*
 * Performs the final step of a bulk B-tree build for postings. For each key, it reads that key's
 * ascending posting records from every run that holds it and feeds the decoded IDs into a
 * ChainedPosting. The serialized posting goes into a B-tree file with a .dynamic suffix, while
 * full blocks go into a StablePostingRepository file with a .stable suffix through one shared
 * CarryOverPostingEncoder. Each writeEntry call handles one key, and finish closes both files.
 */
package m2.core.posting.bulk;

import aiur.forge.util.vector.ByteVector;
import aiur.forge.util.vector.WritableByteVector;
import aiur.nexus.common.NxException;

import java.io.IOException;

import m2.core.common.SearchWarningType;
import m2.core.posting.ChainedPosting;
import m2.core.posting.IDWeight;
import m2.core.posting.TermPostingIterator;
import m2.core.posting.stable.CarryOverPostingEncoder;
import m2.core.posting.stable.StablePostingRepository;
import m2.core.structure.btree.BTreeBulkBuilder;
import m2.core.structure.btree.bulk.BulkRunReader;
import m2.core.structure.btree.bulk.OutFileBulkRunMerger;

public class AscendingPostingBtreeMerger implements OutFileBulkRunMerger {
	private final String prefix;
	private final WritableByteVector dataPtr;
	private final BTreeBulkBuilder btree;
	private final StablePostingRepository stable;
	private final CarryOverPostingEncoder encoder;
	private AscendingPostingHeader[] headers;
	/**
	 * Largest value the B-tree takes inline; any posting whose serialized size exceeds it is made
	 * stable before insertion.
	 */
	private final int dataSizeLimit;
	
	public AscendingPostingBtreeMerger(String prefix, int pagesize, float fill_factor) throws NxException {
		this.prefix = prefix;
		try {
			this.btree = new BTreeBulkBuilder(prefix + ".dynamic", pagesize, fill_factor);
			this.stable = new StablePostingRepository(prefix + ".stable", true);
		} catch (NxException e) {
			throw new NxException("AscendingPostingBtreeMerger", "[ERROR] initialize AscendingPostingBtreeMerger", "Cannot create AscendingPostingBtreeMerger instance : " + prefix + ", pagesize = " + pagesize + ", fill_factor = " + fill_factor, e);
		}
		this.encoder = new CarryOverPostingEncoder();
		this.dataPtr = new WritableByteVector();
		this.dataSizeLimit = btree.dataSizeLimit();
		this.headers = new AscendingPostingHeader[0];
		ensureHeaderCapacity(16);
	}
	
	@Override
	public long wrote() {
		// Reports only the B-tree's size, not that of the stable repository.
		return this.btree.size();
	}

	/**
	 * Replaces the array with n fresh headers when it is too small and discards the old ones. This
	 * is harmless because every header in use is refilled from its reader on each call.
	 */
	private void ensureHeaderCapacity(int n) {
		if (headers.length < n) {
			headers = new AscendingPostingHeader[n];
			for (int i = 0; i < n; i++) {
				headers[i] = new AscendingPostingHeader();
			}
		}
	}

	@Override
	public void writeEntry(int nReader, BulkRunReader[] readers) throws NxException {
		assert(nReader > 0 && nReader <= readers.length) : nReader + "," + readers.length;

		// The first reader's current key is used as the key for the whole entry.
		ByteVector key = readers[0].getCurrentKey();
		ensureHeaderCapacity(nReader);
		try {
			for (int i = 0; i < nReader; i++) {
				// Reading a header consumes the count, last ID, byte length and first ID, which
				// leaves each reader at its gap-encoded deltas for BulkRunPostingIterator.
				headers[i].readFrom(readers[i]);
			}
		} catch (IOException e) {
			throw new NxException("AscendingPostingBtreeMerger", "[ERROR] write entry", "Cannot read posting header information : " + prefix, e);
		}
		TermPostingIterator pi = new BulkRunPostingIterator(nReader, headers, readers);
		// Total IDs across all runs, taken from the headers before any delta is read.
		int left = pi.left();
		
		// A fresh ChainedPosting for each key, sharing the stable repository and the encoder;
		// adding IDs already writes full blocks to the repository.
		ChainedPosting cp = new ChainedPosting(key, stable, encoder);
		try {
			while (left-- > 0) {
				cp.add(pi.next());
			}
			int dsize = cp.byteSize();
			// If the result still does not fit, makeStable moves all but one ID into blocks,
			// leaving only the header fields and one ID, which the assert then expects to fit.
			if (dsize > dataSizeLimit) {
				cp.makeStable();
				dsize = cp.byteSize();
				assert(dsize <= dataSizeLimit) : dsize + "," + dataSizeLimit;
			}
			// dsize is handed to insert before anything is written, and writeTo then fills dataPtr
			// from its start; byteSize counts the same fields writeTo emits, so the two agree.
			btree.insert(key.vector, key.start, key.length, dsize, dataPtr);
			dataPtr.position(dataPtr.start);
			cp.writeTo(dataPtr);
			// free all readers
			for (int i = 0; i < nReader; i++) {
				// Called only after every ID has been read, because the iterator pulls deltas from
				// these readers lazily.
				readers[i].done();
			}
		} catch (NxException e) {
			throw new NxException("AscendingPostingBtreeMerger", "[ERROR] write entry", "Cannot create new Posting information: " + prefix, e);
		} catch (IOException e) {
			throw new NxException("AscendingPostingBtreeMerger", "[ERROR] write entry", "Cannot create new Posting information: " + prefix, e);
		}
	}
	
	@Override
	public void finish() throws NxException {
		try {
			this.btree.close();
			this.stable.close();
		} catch (NxException e) {
			throw new NxException("AscendingPostingBtreeMerger", "[ERROR] close AscendingPostingBtreeMerger", "An Exception is occurred during closing AscendingPostingBtreeMerger : " + prefix, e);
		}
	}
	
	/**
	 * Concatenates one key's per-run posting records into a single ID stream, reading the runs in
	 * array order and decoding each run's deltas on the fly. It shares the header array with the
	 * merger and uses each header's plen to decide when to switch runs.
	 */
	static final class BulkRunPostingIterator implements TermPostingIterator {

		private final int nReader;
		private final BulkRunReader[] readers;
		private final AscendingPostingHeader[] headers;
		private BulkRunReader currentReader;
		private AscendingPostingHeader currentHeader;
		private int currentCount;
		private int current;
		private int postingLength;
		private int left;
		/**
		 * The last ID returned, which is the base the next delta is added to.
		 */
		private int last;
	
		public BulkRunPostingIterator(int nReader, AscendingPostingHeader[] headers, BulkRunReader[] readers) {
			this.nReader = nReader;
			this.headers = headers;
			this.readers = readers;
			assert(nReader > 0 && nReader <= readers.length && nReader <= headers.length) : nReader + "," + readers.length + "," + headers.length;
			
			// left starts as the sum of every run's plen and is the only stop condition; with
			// plens 3 and 2, five IDs are returned.
			left = 0;
			for (int i = 0; i < nReader; i++) {
				left += headers[i].plen;
			}
			currentCount = 0;
			current = 0;
			currentReader = readers[current];
			currentHeader = headers[current];
			last = -1;
			
			postingLength = left;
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
				left--;
				// move next posting
				if (currentCount >= currentHeader.plen) {
					currentCount = 0;
					current++;
					assert(current < nReader) : current + nReader;
					currentReader = readers[current];
					currentHeader = headers[current];
				}

				if (currentCount == 0) {
					last = currentHeader.first;
				} else {
					try {
						// Deltas store the gap minus one, so a first ID of 10 followed by deltas 0
						// and 4 yields 10, 11 and 16.
						last = currentReader.readVbInt() + last + 1;
					} catch (IOException e) {
						throw new NxException("BulkRunPostingIterator", "[ERROR] next document", "Cannot retrieve next document ID.", e);
					}
				}
				currentCount++;
				nextCount++;
				return last;
			}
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
			private int weight = 1;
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
}
