/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): numbers and strings on
 * streams. Fixed-width numbers are big-endian; variable-length ints carry 7 bits a byte, lowest
 * group first, with bit 7 set only on the last byte (300 is 2C 82). Reads past the end throw
 * EOFException.
 */
package aiur.forge.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteUtil {

	/** The bytes writeVbInt takes: 1 to 5 (5 for a negative value). */
	public static int checkVbLengthInt(int v) {
		int n = 1;
		while ((v & ~0x7F) != 0) {
			v >>>= 7;
			n++;
		}
		return n;
	}

	/** The bytes writeVbLong takes: 1 to 10 (10 for a negative value). */
	public static int checkVbLengthLong(long v) {
		int n = 1;
		while ((v & ~0x7FL) != 0) {
			v >>>= 7;
			n++;
		}
		return n;
	}

	private static int read(InputStream in) throws IOException {
		int c = in.read();
		if (c < 0) {
			throw new EOFException();
		}
		return c;
	}

	public static void readExactBytes(InputStream in, byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = in.read(b, off, len);
			if (n < 0) {
				throw new EOFException();
			}
			off += n;
			len -= n;
		}
	}

	/** A signed 16-bit value. */
	public static int readShort(InputStream in) throws IOException {
		return (short) ((read(in) << 8) | read(in));
	}

	public static int readInt(InputStream in) throws IOException {
		return (read(in) << 24) | (read(in) << 16) | (read(in) << 8) | read(in);
	}

	public static long readLong(InputStream in) throws IOException {
		return ((readInt(in) & 0xFFFFFFFFL) << 32) | (readInt(in) & 0xFFFFFFFFL);
	}

	public static void writeInt(OutputStream out, int v) throws IOException {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	public static void writeLong(OutputStream out, long v) throws IOException {
		writeInt(out, (int) (v >>> 32));
		writeInt(out, (int) v);
	}

	public static int readVbInt(InputStream in) throws IOException {
		int n = 0;
		int shift = 0;
		int c;
		while (((c = read(in)) & 0x80) == 0) {
			n |= c << shift;
			shift += 7;
		}
		return n | ((c & 0x7F) << shift);
	}

	public static long readVbLong(InputStream in) throws IOException {
		long n = 0;
		int shift = 0;
		int c;
		while (((c = read(in)) & 0x80) == 0) {
			n |= (long) c << shift;
			shift += 7;
		}
		return n | ((long) (c & 0x7F) << shift);
	}

	public static void writeVbInt(OutputStream out, int v) throws IOException {
		while ((v & ~0x7F) != 0) {
			out.write(v & 0x7F);
			v >>>= 7;
		}
		out.write(v | 0x80);
	}

	public static void writeVbLong(OutputStream out, long v) throws IOException {
		while ((v & ~0x7FL) != 0) {
			out.write((int) (v & 0x7F));
			v >>>= 7;
		}
		out.write((int) v | 0x80);
	}

	/** A flag byte (0 null, 1 present), the char count as a variable-length int, then each char high byte first. */
	public static void writeString(OutputStream out, String s) throws IOException {
		if (s == null) {
			out.write(0);
			return;
		}
		out.write(1);
		writeVbInt(out, s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			out.write(c >>> 8);
			out.write(c);
		}
	}

	public static String readString(InputStream in) throws IOException {
		if (read(in) == 0) {
			return null;
		}
		char[] c = new char[readVbInt(in)];
		for (int i = 0; i < c.length; i++) {
			c[i] = (char) ((read(in) << 8) | read(in));
		}
		return new String(c);
	}
}
