/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): a source of bytes and
 * numbers. Fixed-width numbers are big-endian; variable-length ints carry 7 bits a byte, lowest
 * group first, with bit 7 set only on the last byte.
 */
package aiur.forge.util.vector;

import java.io.IOException;

public interface VectorReader {

	/** 0 to 255. */
	int readByte() throws IOException;

	void read(byte[] b) throws IOException;

	/** Reads exactly len bytes. */
	void read(byte[] b, int off, int len) throws IOException;

	int readVbInt() throws IOException;

	long readVbLong() throws IOException;

	int readInt() throws IOException;

	long readLong() throws IOException;
}
