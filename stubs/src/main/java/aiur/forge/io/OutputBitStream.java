/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): writes bits to an output
 * stream, most significant bit of each byte first. Codes of naturals x >= 0, read back by
 * InputBitStream:
 *   unary(k)           k zero bits, then a one bit
 *   gamma(x)           v = x + 1 with m = floor(log2 v): unary(m), then the low m bits of v
 *   delta(x)           v = x + 1 with m = floor(log2 v): gamma(m), then the low m bits of v
 *   skewed Golomb(x,b) i = floor(log2(x / b + 1)): unary(i), then x - b(2^i - 1) as a minimal
 *                      binary code for the range b 2^i
 *   minimal binary(v,z) s = ceil(log2 z), m = 2^s - z: v < m in s - 1 bits, else v + m in s bits
 */
package aiur.forge.io;

import java.io.IOException;
import java.io.OutputStream;

public class OutputBitStream {

	private final OutputStream out;
	private final byte[] buffer = new byte[8192];
	private int count;
	/** Bits of the byte being filled, kept in its high end. */
	private int current;
	/** Bits still free in the current byte (8 = empty). */
	private int free = 8;

	public OutputBitStream(OutputStream out) {
		this.out = out;
	}

	/** Writes the low len bits of x (0 <= len <= 32), highest first. */
	public void writeInt(int x, int len) throws IOException {
		while (len > 0) {
			int take = Math.min(free, len);
			int bits = (x >>> (len - take)) & ((1 << take) - 1);
			current |= bits << (free - take);
			free -= take;
			len -= take;
			if (free == 0)
				putByte();
		}
	}

	private void putByte() throws IOException {
		if (count == buffer.length)
			drain();
		buffer[count++] = (byte) current;
		current = 0;
		free = 8;
	}

	private void drain() throws IOException {
		out.write(buffer, 0, count);
		count = 0;
	}

	private void writeUnary(int k) throws IOException {
		while (k > 0) {
			int n = Math.min(k, 32);
			writeInt(0, n);
			k -= n;
		}
		writeInt(1, 1);
	}

	private void writeMinimalBinary(int v, int z) throws IOException {
		if (z == 1)
			return;
		int s = 32 - Integer.numberOfLeadingZeros(z - 1);
		int m = (1 << s) - z;
		if (v < m)
			writeInt(v, s - 1);
		else
			writeInt(v + m, s);
	}

	public void writeGamma(int x) throws IOException {
		int v = x + 1;
		int msb = 31 - Integer.numberOfLeadingZeros(v);
		writeUnary(msb);
		writeInt(v, msb);
	}

	public void writeDelta(int x) throws IOException {
		int v = x + 1;
		int msb = 31 - Integer.numberOfLeadingZeros(v);
		writeGamma(msb);
		writeInt(v, msb);
	}

	public void writeSkewedGolomb(int x, int b) throws IOException {
		int i = 31 - Integer.numberOfLeadingZeros(x / b + 1);
		writeUnary(i);
		writeMinimalBinary(x - b * ((1 << i) - 1), b << i);
	}

	/** Pads the current byte with zero bits. */
	public void align() throws IOException {
		if (free < 8)
			putByte();
	}

	/** Hands every whole byte to the stream (a partly filled byte stays); does not close it. */
	public void flush() throws IOException {
		drain();
		out.flush();
	}
}
