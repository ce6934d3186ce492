/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): a ByteVector read and
 * written in place at position, an absolute index into vector. It never grows the array and
 * checks no bounds beyond the array's own.
 */
package aiur.forge.util.vector;

public class WritableByteVector extends ByteVector implements VectorReader, VectorWriter {

	public int position;

	public WritableByteVector() {
	}

	public WritableByteVector(byte[] vector, int start, int length) {
		init(vector, start, length);
	}

	/** Also moves position to start. */
	@Override
	public void init(byte[] vector, int start, int length) {
		super.init(vector, start, length);
		this.position = start;
	}

	public int position() {
		return position;
	}

	public void position(int position) {
		this.position = position;
	}

	/** Bytes from position to the end of the span. */
	public int left() {
		return start + length - position;
	}

	public int readByte() {
		return vector[position++] & 0xFF;
	}

	public void read(byte[] b) {
		read(b, 0, b.length);
	}

	public void read(byte[] b, int off, int len) {
		System.arraycopy(vector, position, b, off, len);
		position += len;
	}

	public int readVbInt() {
		int n = 0;
		int shift = 0;
		int c;
		while (((c = vector[position++]) & 0x80) == 0) {
			n |= c << shift;
			shift += 7;
		}
		return n | ((c & 0x7F) << shift);
	}

	public long readVbLong() {
		long n = 0;
		int shift = 0;
		int c;
		while (((c = vector[position++]) & 0x80) == 0) {
			n |= (long) c << shift;
			shift += 7;
		}
		return n | ((long) (c & 0x7F) << shift);
	}

	public int readInt() {
		int v = ((vector[position] & 0xFF) << 24) | ((vector[position + 1] & 0xFF) << 16)
				| ((vector[position + 2] & 0xFF) << 8) | (vector[position + 3] & 0xFF);
		position += 4;
		return v;
	}

	public long readLong() {
		long hi = readInt() & 0xFFFFFFFFL;
		return (hi << 32) | (readInt() & 0xFFFFFFFFL);
	}

	public void writeByte(byte b) {
		vector[position++] = b;
	}

	public void write(int b) {
		vector[position++] = (byte) b;
	}

	public void writeVbInt(int v) {
		while ((v & ~0x7F) != 0) {
			vector[position++] = (byte) (v & 0x7F);
			v >>>= 7;
		}
		vector[position++] = (byte) (v | 0x80);
	}

	public void writeVbLong(long v) {
		while ((v & ~0x7FL) != 0) {
			vector[position++] = (byte) (v & 0x7F);
			v >>>= 7;
		}
		vector[position++] = (byte) (v | 0x80);
	}

	public void writeInt(int v) {
		vector[position++] = (byte) (v >>> 24);
		vector[position++] = (byte) (v >>> 16);
		vector[position++] = (byte) (v >>> 8);
		vector[position++] = (byte) v;
	}

	public void writeLong(long v) {
		writeInt((int) (v >>> 32));
		writeInt((int) v);
	}

	public void writeString(String s) {
		if (s == null) {
			write(0);
			return;
		}
		write(1);
		writeVbInt(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			vector[position++] = (byte) (c >>> 8);
			vector[position++] = (byte) c;
		}
	}

	public void write(byte[] b) {
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) {
		System.arraycopy(b, off, vector, position, len);
		position += len;
	}
}
