/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): an output stream into a
 * growing byte array that can be repositioned; the array is public.
 */
package aiur.forge.io;

import java.io.OutputStream;
import java.util.Arrays;

public class FastByteArrayOutputStream extends OutputStream {

	/** The bytes written; valid up to the highest position written. */
	public byte[] array;
	private int position;

	public FastByteArrayOutputStream(int initialCapacity) {
		array = new byte[initialCapacity];
	}

	private void ensure(int size) {
		if (size > array.length)
			array = Arrays.copyOf(array, Math.max(size, array.length * 2));
	}

	@Override
	public void write(int b) {
		ensure(position + 1);
		array[position++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		ensure(position + len);
		System.arraycopy(b, off, array, position, len);
		position += len;
	}

	public int position() {
		return position;
	}

	/** Moves the write position; the array grows to hold it. */
	public void position(int newPosition) {
		ensure(newPosition);
		position = newPosition;
	}
}
