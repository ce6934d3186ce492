/*
 * Bounded heap of hits ordered by sort key. Subclasses compare a held element against raw key
 * bytes, so a candidate can be tested before anything is copied. The base heap keeps its
 * lowest-rated element at value[0], and inserts replace it only when a candidate rates higher.
 */
package m2.core.search.broker.ranker.impl;

import aiur.nexus.common.NxException;

import m2.core.search.broker.ranker.AbstractTopKMergeRanker;
import m2.core.search.broker.ranker.IMergeRankService;
import m2.core.search.broker.ranker.MergeRankElementWithData;

public abstract class DataMergeRanker extends AbstractTopKMergeRanker<MergeRankElementWithData>
    implements IMergeRankService {

  protected DataMergeRanker(int k) {
    super(k);
    // Reallocated with the subclass element type, since reading value as
    // MergeRankElementWithData[] would fail a cast on the base class's MergeRankElement[].
    value = new MergeRankElementWithData[k];
  }

  protected abstract int compareTo(MergeRankElementWithData one, final int inId, final int inWeight,
      final byte[] inData, int inOffset, final int inLength);

  @Override
  protected final int compareTo(MergeRankElementWithData one, MergeRankElementWithData two) {
    // Adapts the heap's element-to-element compare to the byte form by passing the whole of two's
    // buffer.
    return compareTo(one, two.id, two.weight, two.data, 0, two.dataLength);
  }

  public final void insert(int collPos, final int id, final int weight, final byte[] data,
      int offset, int length) {
    MergeRankElementWithData top;

    // When full, a candidate that does not rate above the root is dropped with no copy; otherwise
    // the evicted root object and its buffer are reused for the newcomer.
    if (size == k) {
      if (compareTo(value[0], id, weight, data, offset, length) >= 0) {
        return;
      }

      top = removeTop();
    } else {
      top = new MergeRankElementWithData();
    }

    top.init(collPos, id, weight, data, offset, length);
    insertInternal(top);
  }

  @Override
  // insert start <= index < end
  public void insert(int collPos, final int[] docs, final int[] weights, final byte[][] sortFields,
      int from, int to) throws NxException {
    for (int i = from; i < to; i++) {
      // Each row passes its whole sortFields entry, so a null entry throws NullPointerException.
      insert(collPos, docs[i], weights[i], sortFields[i], 0, sortFields[i].length);
    }
  }
}
