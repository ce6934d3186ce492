/*
 * Keeps at most max elements as an array-backed binary min-heap under the comparator, so while it
 * is non-empty the lowest-ranked element sits at index 0. insert moves a new key up from the end.
 * removeTop moves the last element to the root and heapify sifts it down. Both keep every parent
 * no greater than its children, and capacity never grows.
 */
package m2.core.util.container;

import java.util.Comparator;

public class AscendingFixedSizeHeap<T> implements FixedSizeHeap<T>{
  private final int max;
  private final Comparator<T> comparator;
  private int size;
  private T[] vector;

  public AscendingFixedSizeHeap(int max, Comparator<T> comparator) {
    this.max = max;
    this.comparator = comparator;
    this.size = 0;
    this.vector = (T[])new Object[max];
  }

  /**
   * Children of i sit at 2i+1 and 2i+2 and its parent at (i-1)/2. For example, index 0 has
   * children 1 and 2, and parent(2) is 0.
   */
  private int left(int i) {
    return ((i + 1) << 1) - 1;
  }

  private int right(int i) {
    return (i + 1) << 1;
  }

  private int parent(int i) {
    return ((i + 1) >> 1) - 1;
  }

  private void exchange(int i, int j) {
    T temp = vector[j];
    vector[j] = vector[i];
    vector[i] = temp;
  }

  private void heapify(int i) {
    int f, l, r;
    l = left(i);
    r = right(i);
    if (l < size && comparator.compare(vector[l], vector[i]) < 0) {
      f = l;
    }
    else {
      f = i;
    }
    if (r < size && comparator.compare(vector[r], vector[f]) < 0) {
      f = r;
    }
    if (f != i) {
      exchange(i, f);
      heapify(f);
    } // 否则已经是最小堆了，不需要再执行下去
  }

  public T removeTop() {
    if (size == 0) return null;
    T max = vector[0];
    size--;
    vector[0] = vector[size];
    vector[size] = null;
    heapify(0);
    return max;
  }

  public T getTop() {
    return vector[0];
  }

  public void insert(T key) throws ArrayIndexOutOfBoundsException {
    if (size >= max) {
      throw new ArrayIndexOutOfBoundsException("size : " + size + " max : " + max);
    }
    int i = size;
    size++;
    // Larger parents slide down into the hole rather than being swapped, and the key is written
    // once where it stops. A parent equal to the key halts the climb.
    while (i > 0 && comparator.compare(vector[parent(i)], key) > 0) {
      vector[i] = vector[parent(i)];
      i = parent(i);
    }
    vector[i] = key;
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public int max() {
    return max;
  }
}
