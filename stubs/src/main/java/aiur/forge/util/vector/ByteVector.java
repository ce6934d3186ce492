/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): a view onto a span of a
 * byte array. The fields are public; the no-argument constructor leaves vector null.
 */
package aiur.forge.util.vector;

public class ByteVector {

	public byte[] vector;
	public int start;
	public int length;

	public ByteVector() {
	}

	public ByteVector(byte[] vector, int start, int length) {
		init(vector, start, length);
	}

	public void init(byte[] vector, int start, int length) {
		this.vector = vector;
		this.start = start;
		this.length = length;
	}

	/** Unsigned bytes, then length, shorter first. */
	public int compareTo(ByteVector other) {
		int n = Math.min(length, other.length);
		for (int i = 0; i < n; i++) {
			int a = vector[start + i] & 0xFF;
			int b = other.vector[other.start + i] & 0xFF;
			if (a != b) {
				return a - b;
			}
		}
		return length - other.length;
	}

	/** Content equality with another ByteVector or with a whole byte array. */
	@Override
	public boolean equals(Object o) {
		if (o instanceof ByteVector) {
			ByteVector other = (ByteVector) o;
			return equals(other.vector, other.start, other.length);
		}
		if (o instanceof byte[]) {
			byte[] b = (byte[]) o;
			return equals(b, 0, b.length);
		}
		return false;
	}

	private boolean equals(byte[] b, int off, int len) {
		if (len != length) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			if (vector[start + i] != b[off + i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int h = 0;
		for (int i = 0; i < length; i++) {
			h = 31 * h + vector[start + i];
		}
		return h;
	}

	/** The bytes in the default charset. */
	@Override
	public String toString() {
		return new String(vector, start, length);
	}
}
