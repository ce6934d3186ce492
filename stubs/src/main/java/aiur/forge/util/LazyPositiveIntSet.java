/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): a set of non-negative
 * ints that takes no room until the first one is set.
 */
package aiur.forge.util;

import java.util.BitSet;

public class LazyPositiveIntSet {

	private BitSet bits;

	public void set(int i) {
		if (bits == null) {
			bits = new BitSet();
		}
		bits.set(i);
	}

	/** The members in ascending order. */
	public IntIterator iterator() {
		return new IntIterator() {
			private int next = bits == null ? -1 : bits.nextSetBit(0);

			public boolean hasNext() {
				return next >= 0;
			}

			public int next() {
				int i = next;
				next = bits.nextSetBit(i + 1);
				return i;
			}
		};
	}

	private boolean isEmpty() {
		return bits == null || bits.isEmpty();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LazyPositiveIntSet)) {
			return false;
		}
		LazyPositiveIntSet other = (LazyPositiveIntSet) o;
		if (isEmpty() || other.isEmpty()) {
			return isEmpty() && other.isEmpty();
		}
		return bits.equals(other.bits);
	}

	@Override
	public int hashCode() {
		return isEmpty() ? 0 : bits.hashCode();
	}

	@Override
	public String toString() {
		return isEmpty() ? "{}" : bits.toString();
	}
}
