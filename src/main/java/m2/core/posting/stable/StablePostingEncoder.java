/*
 * Declares the encoder side of the stable posting format, where document IDs are added one by one
 * or copied from a descending iterator and encoded into a ByteBuffer.
 */
package m2.core.posting.stable;

import aiur.nexus.common.NxException;

import java.nio.ByteBuffer;

import m2.core.posting.TermPostingIterator;

/*
 * You <b>MUST</b> call init() before using
 */
public interface StablePostingEncoder {

	/**
	 * The count field is 14 bits wide; a decoder that adds one to it reaches exactly this maximum.
	 */
	public static final int MAX_POSTING_LENGTH = 16384; // 2^14 postings
	public static final int BITS_FOR_MAX_POSTING_LENGTH = 14;

	public void init();

	public int add(int docID);

	public boolean encode();

	public boolean encodeDescendingIterator(TermPostingIterator iter)
			throws NxException;

	// maxSize is the maximum posting length
	public boolean encodeDescendingIterator(TermPostingIterator iter,
			int maxSize) throws NxException;

	public ByteBuffer toByteBuffer();

	public int length();

	public int last();
}
