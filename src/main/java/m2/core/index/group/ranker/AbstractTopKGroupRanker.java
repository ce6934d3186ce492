/*
 * Keeps at most k elements in an array-backed binary heap whose root, value[0], is the element
 * that compareTo ranks lowest. Subclasses compare a candidate with that root, evict it with
 * removeTop and add through insertInternal, which sifts up. removeTop moves the last element to
 * the root and sifts it down. purgeAndSerialize empties the heap.
 */
package m2.core.index.group.ranker;

public abstract class AbstractTopKGroupRanker<V extends GroupRankElement> {
	
	protected final int k;
	protected V value[];
	protected int size;

	@SuppressWarnings("unchecked")
	protected AbstractTopKGroupRanker(int k) {
		this.k = k;
		size = 0;
		// The array is sized once to k, and insertInternal does not check capacity, so callers
		// must keep size below k before inserting.
		value = (V[])new GroupRankElement[k];
	}
	
	private int right(int i) {
		return (i + 1) << 1;
	}
	
	private int parent(int i) {
		// Uses zero-based indexing: children of i sit at 2i+1 and 2i+2, so parent(4) = (5>>1)-1 =
		// 1.
		return ((i + 1) >> 1) - 1;
	}

	private void exchange(int i, int j) {
		V temp = value[i];
		value[i] = value[j];
		value[j] = temp;
	}

	public int size() {
		return size;
	}

	public int k() {
		return k;
	}

	private void downheap(int i) {
		int r = right(i);
		int l = r - 1;
		int largest = i;

		// Swaps with whichever child compares lower and recurses until neither child is lower,
		// restoring the root-is-lowest order.
		if (l < size && compareTo(value[l], value[i]) < 0) {
			largest = l;
		}

		if (r < size && compareTo(value[r], value[largest]) < 0){
			largest = r;
		}

		if (largest != i) {
			exchange(i, largest);
			downheap(largest);
		}
	}

	protected final V removeTop() {
		if (size == 0) {
			return null;
		}
		
		V top = value[0];
		size--;
		value[0] = value[size];
		value[size] = null;
		downheap(0);

		return top;
	}
	
	protected abstract int compareTo(V one, V two);

	protected final void insertInternal(V e) {
		int i = size;
		size++;
		int p;
		while (i > 0) {
			p = parent(i);
			// Stops when the parent is not greater, so an equal element stays below its parent.
			if (compareTo(value[p], e) <= 0) {
				break;
			}
			value[i] =value[p];
			i =p;
		}
		
		value[i] = e;
	}

	@SuppressWarnings("unchecked")
	public V[] purgeAndSerialize() {
		V result[] = (V[])new GroupRankElement[size];
		// Filled from the back because removeTop yields the lowest element first, so result[0]
		// ends up the highest-ranked element.
		for (int i = size - 1; i >= 0; i--)
			result[i] = removeTop();
		return result;
	}
	
	public abstract void insert(char fieldID[][], int count[], int start, int stop);
}
