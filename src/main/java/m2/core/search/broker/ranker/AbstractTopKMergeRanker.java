package m2.core.search.broker.ranker;

/**
 * Bounded binary heap of at most k elements ordered by compareTo. The root is always the
 * lowest-ranked kept element, so it is the one evicted.
 */
public abstract class AbstractTopKMergeRanker<V extends MergeRankElement> {

  /**
   * Index of the left child in the array-backed heap.
   */
  private int left(int i) {
    // Zero-based layout: children of i are 2i+1 and 2i+2, and the parent is (i-1)/2. For example,
    // node 3 has children 7 and 8 and parent 1.
    return (((i + 1) << 1) - 1);
  }

  /**
   * Index of the right child in the array-backed heap.
   */
  private int right(int i) {
    return ((i + 1) << 1);
  }

  /**
   * Index of the parent in the array-backed heap.
   */
  private int parent(int i) {
    return ((i + 1) >> 1) - 1;
  }

  private void exchange(int i, int j) {
    V temp = value[i];
    value[i] = value[j];
    value[j] = temp;
  }

  protected final int k;

  protected V[] value;

  // number of elements in the value
  protected int size;

  @SuppressWarnings("unchecked")
  protected AbstractTopKMergeRanker(final int k) {
    this.k = k;
    size = 0;
    // Subclasses whose V is narrower than MergeRankElement must replace this array with one of
    // their own element type.
    value = (V[]) new MergeRankElement[k];
  }

  public int size() {
    return size;
  }

  public int k() {
    return k;
  }
  
  private int compareFixedBytes(final byte[] a, final byte[] b, final int boffset, final int blength,
      final int docA, final int docB, final int weightA, final int weightB) {
    // assume identical data type and length
    for (int i = 0; i < a.length; i++) {
      int aa = (a[i] & 0xff);
      int bb = (b[boffset + i] & 0xff);
      if (aa == bb) {
        continue;
      }
      return bb - aa;
    }

    return docA - docB;
  }

  /**
   * This method should be overriden.
   * 
   * @param one
   * @param two
   * @return one - two
   */
  protected abstract int compareTo(V one, V two);

  /**
   * Restores heap consistency by moving down component i.
   */
  private void downheap(int i) {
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
   * Removes the component at the top of the heap.
   */
  protected final V removeTop() {
    if (size == 0) {
      return null;
    }

    final V top = value[0];

    size--;
    value[0] = value[size];
    value[size] = null;

    downheap(0);
    return top;
  }

  /**
   * Inserts element onto the heap.
   */
  protected final void insertInternal(final V e) {
    // Callers must keep size below k; the array never grows.
    int i = size;
    size++;
    int p;

    while (i > 0) {
      p = parent(i);
      // Sift-up stops at the first parent that ranks no higher, so equal elements do not pass each
      // other.
      if (compareTo(value[p], e) <= 0) {
        break;
      }
      value[i] = value[p];
      i = p;
    }

    value[i] = e;
  }

  /**
   * Empties the heap and returns its elements in order.
   */
  @SuppressWarnings("unchecked")
  public V[] purgeAndSerialize() {
    V[] result = (V[]) new MergeRankElement[size];
    // Removal yields the lowest first, so filling from the end puts the highest at index 0. Kept
    // weights 5, 9, 7 come out as 9, 7, 5, and the heap ends empty.
    for (int i = size - 1; i >= 0; i--) {
      result[i] = removeTop();
    }

    return result;
  }
}
