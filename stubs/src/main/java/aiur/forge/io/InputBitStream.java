/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): reads the bits and codes
 * OutputBitStream writes (see there). Bytes are taken from the stream one at a time as needed,
 * so the stream is never read past the byte holding the last bit read.
 */
package aiur.forge.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class InputBitStream {

	private final InputStream in;
	private int current;
	/** Unread bits left in current, at its low end. */
	private int fill;
	private long readBits;

	public InputBitStream(InputStream in) {
		this.in = in;
	}

	private void refill() throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		current = b;
		fill = 8;
	}

	/** Reads len bits (0 <= len <= 32), highest first; 32 bits give a signed int. */
	public int readInt(int len) throws IOException {
		int x = 0;
		while (len > 0) {
			if (fill == 0)
				refill();
			int take = Math.min(fill, len);
			x = (x << take) | ((current >>> (fill - take)) & ((1 << take) - 1));
			fill -= take;
			len -= take;
			readBits += take;
		}
		return x;
	}

	private int readUnary() throws IOException {
		int k = 0;
		while (readInt(1) == 0)
			k++;
		return k;
	}

	private int readMinimalBinary(int z) throws IOException {
		if (z == 1)
			return 0;
		int s = 32 - Integer.numberOfLeadingZeros(z - 1);
		int m = (1 << s) - z;
		int t = readInt(s - 1);
		if (t < m)
			return t;
		return ((t << 1) | readInt(1)) - m;
	}

	public int readGamma() throws IOException {
		int msb = readUnary();
		return ((1 << msb) | readInt(msb)) - 1;
	}

	public int readDelta() throws IOException {
		int msb = readGamma();
		return ((1 << msb) | readInt(msb)) - 1;
	}

	public int readSkewedGolomb(int b) throws IOException {
		int i = readUnary();
		return b * ((1 << i) - 1) + readMinimalBinary(b << i);
	}

	/** Skips the rest of the current byte. */
	public void align() {
		readBits += fill;
		fill = 0;
	}

	/** Drops the bits read ahead from the stream; the count of bits read stays. */
	public void flush() {
		fill = 0;
	}

	/** The number of bits read (align counts the bits it skips). */
	public long readBits() {
		return readBits;
	}
}
