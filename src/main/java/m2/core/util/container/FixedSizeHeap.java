/*
 * Shared contract for the two bounded array heaps, ascending and descending.
 */
package m2.core.util.container;

public interface FixedSizeHeap<T> {
  T removeTop();

  T getTop();

  void insert(T element) throws ArrayIndexOutOfBoundsException;

  int size();

  int max();
}
