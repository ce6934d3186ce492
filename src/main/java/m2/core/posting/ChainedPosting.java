/*
 * Builds one term's posting list from an in-memory DescendingPosting that holds the newest IDs and
 * a chain of full blocks stored in a StablePostingRepository. Each block is stored under the term
 * with its sequence number and the offset of the block written before it, and nextOffset tracks
 * the head of that chain. add spills the in-memory part when it reaches the encoder's block limit,
 * and makeStable spills all but one ID on demand. iterator reads the in-memory part first and then
 * the chain from the newest block to the oldest. writeTo and readFrom share one serialized form,
 * and byteSize measures it.
 */
package m2.core.posting;

import aiur.forge.util.ByteUtil;
import aiur.forge.util.vector.ByteVector;
import aiur.forge.util.vector.VectorReader;
import aiur.forge.util.vector.VectorWriter;
import aiur.nexus.common.NxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import m2.core.posting.dynamic.DescendingPosting;
import m2.core.posting.dynamic.DynamicPosting;
import m2.core.posting.stable.StablePostingEncoder;
import m2.core.posting.stable.StablePostingRepository;

public class ChainedPosting implements DynamicPosting {
	private ByteVector term;
	/**
	 * Number of blocks already written to the repository, which is also the sequence number the
	 * next block receives.
	 */
	private int nSequence;
	/**
	 * Total IDs across the in-memory part and every stored block.
	 */
	private int length;
	/**
	 * Repository offset of the most recently written block, passed to the next repository.add so
	 * blocks link backwards; it is not serialized while nSequence is 0.
	 */
	private long nextOffset;
	private DescendingPosting dynamic;
	private StablePostingRepository repository;
	private StablePostingEncoder encoder;
	
	public ChainedPosting(ByteVector term, StablePostingRepository repository, StablePostingEncoder encoder) {
		this.term = term;
		this.repository = repository;
		this.encoder = encoder;
		this.nSequence = 0;
		this.length = 0;
		this.nextOffset = 0;
		this.dynamic = new DescendingPosting();
	}
	
	public ChainedPosting(ByteVector term, VectorReader v, StablePostingRepository repository, StablePostingEncoder encoder) throws NxException {
		this.term = term;
		this.repository = repository;
		this.encoder = encoder;
		readFrom(v);
	}
	
	public ChainedPosting(ByteVector term, InputStream in, StablePostingRepository repository, StablePostingEncoder encoder) throws NxException {
		this.term = term;
		this.repository = repository;
		this.encoder = encoder;
		readFrom(in);
	}
	
	public int length() {
		return this.length;
	}	

	public int last() {
		return this.dynamic.last();
	}
	
	public int byteSize() {
		// Mirrors writeTo field by field: the vbyte sizes of length and nSequence, the in-memory
		// part, and nextOffset only when a block exists. AscendingPostingBtreeMerger hands this
		// figure to the B-tree before writing.
		int len = ByteUtil.checkVbLengthInt(length) + ByteUtil.checkVbLengthInt(nSequence) + this.dynamic.byteSize();
		if (nSequence > 0)
			len += ByteUtil.checkVbLengthLong(nextOffset);
		return len;
	}

	public void writeTo(VectorWriter v) throws NxException {
		try {
			v.writeVbInt(length);
			v.writeVbInt(nSequence);
			if (nSequence > 0) {
				v.writeVbLong(nextOffset);
			}
			dynamic.writeTo(v);
		} catch (IOException e) {
			throw new NxException("ChainedPosting", "[ERROR] write posting", "Cannot write posting information : length = " + length + ", nSequence = " + nSequence, e);
		}
	}

	public void writeTo(OutputStream out) throws NxException {
		try {
			ByteUtil.writeVbInt(out, length);
			ByteUtil.writeVbInt(out, nSequence);
			if (nSequence > 0) {
				ByteUtil.writeVbLong(out, nextOffset);
			}
			dynamic.writeTo(out);
		} catch (IOException e) {
			throw new NxException("ChainedPosting", "[ERROR] write posting", "Cannot write posting information : length = " + length + ", nSequence = " + nSequence, e);
		}
	}
	
	public void readFrom(VectorReader v) throws NxException {
		try {
			this.length = v.readVbInt();
			this.nSequence = v.readVbInt();
			if (nSequence > 0) {
				this.nextOffset = v.readVbLong();
			} else {
				// Reset explicitly so that an instance reloaded through readFrom does not link its
				// first new block to a stale offset.
				this.nextOffset = 0;
			}
			this.dynamic = new DescendingPosting(v);
		} catch (IOException e) {
			throw new NxException("ChainedPosting", "[ERROR] read posting", "Cannot read posting information.", e);
		}
	}
	
	public void readFrom(InputStream in) throws NxException {
		try {
			this.length = ByteUtil.readVbInt(in);
			this.nSequence = ByteUtil.readVbInt(in);
			if (nSequence > 0) {
				this.nextOffset = ByteUtil.readVbLong(in);
			} else {
				this.nextOffset = 0;
			}
			this.dynamic = new DescendingPosting(in);
		} catch (IOException e) {
			throw new NxException("ChainedPosting", "[ERROR] read posting", "Cannot read posting information.", e);
		}
	}
	
	public int add(int docID) throws NxException {
		try {
			// overflow
			if (this.dynamic.length() == StablePostingEncoder.MAX_POSTING_LENGTH) {
				encoder.encodeDescendingIterator(this.dynamic.iterator());
				// The returned offset becomes the new chain head, and nSequence is bumped only
				// after the write returns.
				nextOffset = repository.add(term, nSequence, nextOffset, encoder.toByteBuffer());
				nSequence++;
				this.dynamic = new DescendingPosting();
			}
			int added = this.dynamic.add(docID);
			// length grows by the count dynamic.add returns rather than by a fixed one.
			this.length += added;
			return added;
		} catch (NxException e) {
			throw new NxException("ChainedPosting", "[ERROR] add document", "Cannot add a document to posting : term = " + term.toString() + ", nSequence = " + nSequence + ", length = " + length + ", docID = " + docID , e);
		}
	}
	
	public void makeStable() throws NxException {
		try {
			// The first ID from the in-memory iterator is held back and the rest are written as
			// blocks of at most MAX_POSTING_LENGTH IDs. With a limit of 1000 and 2501 IDs, one ID
			// is kept and blocks of 1000, 1000 and 500 get sequences n, n+1 and n+2. length is
			// unchanged because the IDs only move.
			TermPostingIterator pi = dynamic.iterator();
			if (pi.left() < 1)
				return;
			int lastDocID = pi.next();
			int count;
			for (int left = pi.left(); left > 0; left -= count) {
				count = (left < StablePostingEncoder.MAX_POSTING_LENGTH)? left : StablePostingEncoder.MAX_POSTING_LENGTH;
				encoder.encodeDescendingIterator(pi, count);
				nextOffset = repository.add(term, nSequence, nextOffset, encoder.toByteBuffer());
				nSequence++;
			}
			assert(pi.left() == 0) : pi.left();
			// Putting the kept ID into a fresh in-memory part keeps that part non-empty, so
			// last(), which reads only that part, still has a value.
			dynamic = new DescendingPosting();
			dynamic.add(lastDocID);
		} catch (NxException e) {
			throw new NxException("ChainedPosting", "[ERROR] make stable", "Cannot migrate dynamic posting to stable posting.", e);
		}
	}

	public TermPostingIterator iterator() {
		// The iterator serves the in-memory IDs first, then fetches blocks by counting down from
		// nSequence, starting at nextOffset.
		return new ChainedPostingIterator(term, length, nSequence, dynamic.iterator(), nextOffset, repository);
	}
}
