/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): a sink of bytes and
 * numbers, in the forms VectorReader reads.
 */
package aiur.forge.util.vector;

import java.io.IOException;

public interface VectorWriter {

	void writeByte(byte b) throws IOException;

	/** Writes the low 8 bits. */
	void write(int b) throws IOException;

	void writeVbInt(int v) throws IOException;

	void writeVbLong(long v) throws IOException;

	void writeInt(int v) throws IOException;

	void writeLong(long v) throws IOException;

	/** A flag byte (0 null, 1 present), the char count as a variable-length int, then each char high byte first. */
	void writeString(String s) throws IOException;

	void write(byte[] b) throws IOException;

	void write(byte[] b, int off, int len) throws IOException;
}
