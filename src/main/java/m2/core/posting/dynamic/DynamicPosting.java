/*
 * Common operations of an in-memory posting list: appending document IDs, reporting count, last ID
 * and serialized size, iterating, and reading or writing through a vector writer, a vector reader
 * or plain streams.
 */
package m2.core.posting.dynamic;

import aiur.forge.util.vector.VectorReader;
import aiur.forge.util.vector.VectorWriter;
import aiur.nexus.common.NxException;

import java.io.InputStream;
import java.io.OutputStream;

import m2.core.posting.TermPostingIterator;

public interface DynamicPosting {
	int length();

	int last();

	int add(final int docID) throws NxException;

	int byteSize();

	TermPostingIterator iterator();

	void writeTo(final VectorWriter writer) throws NxException;

	void writeTo(final OutputStream out) throws NxException;

	void readFrom(final VectorReader reader) throws NxException;

	void readFrom(final InputStream in) throws NxException;
}
