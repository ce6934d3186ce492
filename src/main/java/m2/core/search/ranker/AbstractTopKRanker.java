/*
 * Keeps up to k rank elements in an array-based binary heap whose root is the element that the
 * subclass compareTo orders first. insertInternal sifts a new element up, and removeTop takes the
 * root and sifts the former last element down from the root. purgeAndSerialize drains the heap
 * into an array from the back.
 */
package m2.core.search.ranker;

public abstract class AbstractTopKRanker<V extends RankElement> {
	protected final int k;
	// Array to contain elements
	protected V[] value;
	protected int size;

	protected AbstractTopKRanker(final int k) {
		this.k = k;
		this.size = 0;
		// The array is created as RankElement[] and cast, which works because V erases to
		// RankElement.
		value = (V[]) new RankElement[k];
	}

	/**
	 * Children of i sit at 2i+1 and 2i+2 and its parent at (i-1)/2; e.g. index 3 has children 7
	 * and 8 and parent 1.
	 */
	private int left(final int i) {
		return (i + 1 << 1) - 1;
	}

	private int right(final int i) {
		return i + 1 << 1;
	}

	private int parent(final int i) {
		return (i + 1 >> 1) - 1;
	}

	private void exchange(final int i, final int j) {
		final V temp = value[i];
		value[i] = value[j];
		value[j] = temp;
	}

	public int size() {
		return size;
	}

	public int k() {
		return k;
	}

	private int compareFixedBytes(final byte[] bytesA, final byte[] bytesB, final int boffset, final int blength, final int docA, final int docB, final int weightA, final int weightB) {
		for (int i = 0; i < bytesA.length; i++) {
			final int aa = bytesA[i] & 0xFF;
			final int bb = bytesB[boffset + i] & 0xFF;
			if (aa != bb) {
				return bb - aa;
			}
		}
		return docA - docB;
	}

	protected abstract int compareTo(V first, V second);

	private void downheap(final int i) {
		final int r = right(i);
		final int l = r - 1;
		int largest = i;
		if (l < size && compareTo(value[l], value[i]) < 0) {
			largest = l;
		}
		if (r < size && compareTo(value[r], value[largest]) < 0) {
			largest = r;
		}
		if (largest != i) {
			exchange(i, largest);
			downheap(largest);
		}
	}

	/**
	 * Remove the top of the heap
	 */
	protected final V removeTop() {
		if (size == 0) {
			return null;
		}
		final V top = value[0];
		--size;
		value[0] = value[size];
		value[size] = null;
		downheap(0);
		return top;
	}

	/**
	 * Callers must keep size below k, since the element goes in at index size without a capacity
	 * check; ties stop the climb, so an equal element stays below its parent.
	 */
	protected final void insertInternal(final V e) {
		int i = size;
		++size;
		for (int p; i > 0; i = p) {
			p = parent(i);
			if (compareTo(value[p], e) <= 0) break;
			value[i] = value[p];
		}
		value[i] = e;
	}

	public V[] purgeAndSerialize() {
		final RankElement[] result = new RankElement[size];
		// Filling from the last index down puts the first root removed at the end, so the result
		// runs from the element compareTo orders last to the one it orders first, and the heap is
		// left empty.
		for (int i = size - 1; i >= 0; --i) {
			result[i] = removeTop();
		}
		return (V[]) result;
	}
}
