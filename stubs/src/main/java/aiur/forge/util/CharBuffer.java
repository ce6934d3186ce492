/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): a growable run of chars.
 */
package aiur.forge.util;

import java.util.Arrays;

import aiur.forge.util.vector.CharVector;

public class CharBuffer {

	private char[] buffer;
	private int length;

	public CharBuffer() {
		this(16);
	}

	public CharBuffer(int capacity) {
		buffer = new char[Math.max(capacity, 1)];
	}

	/** Empties the buffer. */
	public void init() {
		length = 0;
	}

	private void ensure(int n) {
		if (length + n > buffer.length) {
			buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + n));
		}
	}

	public void append(char c) {
		ensure(1);
		buffer[length++] = c;
	}

	public void append(char[] c) {
		append(c, 0, c.length);
	}

	public void append(char[] c, int off, int len) {
		ensure(len);
		System.arraycopy(c, off, buffer, length, len);
		length += len;
	}

	public void append(CharVector cv) {
		append(cv.vector, cv.start, cv.length);
	}

	/** A copy of the chars. */
	public char[] toCharArray() {
		return Arrays.copyOf(buffer, length);
	}
}
