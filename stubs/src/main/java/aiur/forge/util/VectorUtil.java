/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): numbers and chars in
 * byte arrays. Fixed-width numbers are big-endian, chars take 2 bytes high byte first, and
 * variable-length ints carry 7 bits a byte, lowest group first, with bit 7 set only on the last
 * byte.
 */
package aiur.forge.util;

public class VectorUtil {

	public static int readInt(byte[] b, int pos) {
		return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8)
				| (b[pos + 3] & 0xFF);
	}

	public static void writeInt(byte[] b, int pos, int v) {
		b[pos] = (byte) (v >>> 24);
		b[pos + 1] = (byte) (v >>> 16);
		b[pos + 2] = (byte) (v >>> 8);
		b[pos + 3] = (byte) v;
	}

	public static byte[] intToByte(int v) {
		byte[] b = new byte[4];
		writeInt(b, 0, v);
		return b;
	}

	public static long readLong(byte[] b, int pos) {
		return ((readInt(b, pos) & 0xFFFFFFFFL) << 32) | (readInt(b, pos + 4) & 0xFFFFFFFFL);
	}

	public static void writeLong(byte[] b, int pos, long v) {
		writeInt(b, pos, (int) (v >>> 32));
		writeInt(b, pos + 4, (int) v);
	}

	/** 0 to 65535. */
	public static int readShortInt(byte[] b, int pos) {
		return ((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF);
	}

	/** Keeps the low 16 bits. */
	public static void writeShortInt(byte[] b, int pos, int v) {
		b[pos] = (byte) (v >>> 8);
		b[pos + 1] = (byte) v;
	}

	public static int readVbInt(byte[] b, int pos) {
		int n = 0;
		int shift = 0;
		int c;
		while (((c = b[pos++]) & 0x80) == 0) {
			n |= c << shift;
			shift += 7;
		}
		return n | ((c & 0x7F) << shift);
	}

	/** len chars become 2 * len bytes. */
	public static byte[] charToByte(char[] c, int off, int len) {
		byte[] b = new byte[len * 2];
		for (int i = 0; i < len; i++) {
			char ch = c[off + i];
			b[i * 2] = (byte) (ch >>> 8);
			b[i * 2 + 1] = (byte) ch;
		}
		return b;
	}

	/** len bytes become len / 2 chars. */
	public static char[] byteToChar(byte[] b, int off, int len) {
		char[] c = new char[len / 2];
		for (int i = 0; i < c.length; i++) {
			c[i] = (char) (((b[off + i * 2] & 0xFF) << 8) | (b[off + i * 2 + 1] & 0xFF));
		}
		return c;
	}

	public static char[] toChar(byte[] b, int off, int len) {
		return byteToChar(b, off, len);
	}

	/** Copies all of src into dst at pos. */
	public static void write(byte[] dst, int pos, byte[] src) {
		System.arraycopy(src, 0, dst, pos, src.length);
	}
}
