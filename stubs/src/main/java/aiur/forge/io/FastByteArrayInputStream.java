/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): an input stream over a
 * byte array.
 */
package aiur.forge.io;

import java.io.ByteArrayInputStream;

public class FastByteArrayInputStream extends ByteArrayInputStream {

	public FastByteArrayInputStream(byte[] array) {
		super(array);
	}
}
