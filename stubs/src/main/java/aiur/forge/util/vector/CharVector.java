/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): a view onto a span of a
 * char array. The fields are public and the array is kept by reference.
 */
package aiur.forge.util.vector;

public class CharVector {

	public char[] vector;
	public int start;
	public int length;

	public CharVector() {
	}

	public CharVector(char[] vector, int start, int length) {
		init(vector, start, length);
	}

	/** A new array starting at 0. */
	public CharVector(String s) {
		this(s.toCharArray(), 0, s.length());
	}

	public static CharVector valueOf(char[] v) {
		return new CharVector(v, 0, v.length);
	}

	public void init(char[] vector, int start, int length) {
		this.vector = vector;
		this.start = start;
		this.length = length;
	}

	/** A copy of the span. */
	public char[] toCharArray() {
		char[] result = new char[length];
		System.arraycopy(vector, start, result, 0, length);
		return result;
	}

	/** A new vector, starting at 0, with the span upper-cased. */
	public CharVector getUpperCharVector() {
		char[] result = new char[length];
		for (int i = 0; i < length; i++) {
			result[i] = Character.toUpperCase(vector[start + i]);
		}
		return new CharVector(result, 0, length);
	}

	/**
	 * The first place at or after from where target occurs, both counted from start; -1 when
	 * there is none.
	 */
	public int indexOf(CharVector target, int from) {
		int last = length - target.length;
		for (int i = Math.max(from, 0); i <= last; i++) {
			int j = 0;
			while (j < target.length && vector[start + i + j] == target.vector[target.start + j]) {
				j++;
			}
			if (j == target.length) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CharVector)) {
			return false;
		}
		CharVector other = (CharVector) o;
		if (other.length != length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (vector[start + i] != other.vector[other.start + i]) {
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

	@Override
	public String toString() {
		return new String(vector, start, length);
	}
}
