/*
 * Keeps the k hits with the highest weight, with the larger id breaking ties, in the typed base
 * heap. Batch inserts feed each id and weight through the single-hit insert. The sort-field
 * overload discards its byte arrays, so the results match calling the plain batch method.
 */
package m2.core.search.broker.ranker.impl;

import aiur.nexus.common.NxException;

import m2.core.search.broker.ranker.AbstractTopKMergeRanker;
import m2.core.search.broker.ranker.IMergeRankService;
import m2.core.search.broker.ranker.MergeRankElement;

public final class WeightMergeRanker extends AbstractTopKMergeRanker<MergeRankElement> implements IMergeRankService {
  public WeightMergeRanker(int k) {
    super(k);
  }
  
  private int compareTo(MergeRankElement one, final int inId, final int inWeight) {
    int diff;
    // Integer.compare orders by sign alone, with the higher weight rating greater.
    diff = Integer.compare(one.weight, inWeight);
    if (diff != 0) {
      return diff;
    }
    
    return Integer.compare(one.id, inId);
  }  

  @Override
  protected int compareTo(MergeRankElement one, MergeRankElement two) {
    return compareTo(one, two.id, two.weight);
  }

  public void insert(int collPos, final int id, final int weight) {
    MergeRankElement top;
    // A full heap compares the candidate with its lowest-rated root first, so weaker hits cost one
    // comparison and no allocation.
    if (size == k) {
      if (compareTo(value[0], id, weight) >= 0) {
        return;
      }

      // The removed root object is recycled for the new hit through init.
      top = removeTop();
    } else {
      top = new MergeRankElement();
    }

    top.init(collPos, id, weight);
    insertInternal(top);
  }

  public void insert(int collPos, final int[] docs, final int[] weights, int from, int to) {
    // Covers the rows from from up to but not including to, one heap insert each.
    for (int i = from; i < to; i++) {
      insert(collPos, docs[i], weights[i]);
    }
  }

  @Override
  public void insert(int collPos, int[] docs, int[] weights, byte[][] sortFields, int from, int to)
      throws NxException {
    insert(collPos, docs, weights, from, to);
  }
}
