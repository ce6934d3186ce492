/*
 * Collects the first k hits it is given, in arrival order, with no ranking; weights and sort
 * fields do not decide which hits are kept. purgeAndSerialize returns the internal array, shrunk
 * to size when fewer than k hits arrived.
 */
package m2.core.search.broker.ranker.impl;

import aiur.nexus.common.NxException;

import m2.core.search.broker.ranker.IMergeRankService;
import m2.core.search.broker.ranker.MergeRankElement;

public class SimpleTopKMergeRanker implements IMergeRankService {

  protected final int k;
  protected MergeRankElement[] value;
  // number of elements in the value
  protected int size;
  protected int startCount;

  public SimpleTopKMergeRanker(int k) {
    this.k = k;
    size = 0;
    startCount = 0;
    value = new MergeRankElement[k];
  }

  @Override
  public MergeRankElement[] purgeAndSerialize() {
    // Trimming replaces value itself, so the returned array is the instance's own; k 10 with 3
    // inserts returns a new 3-slot array.
    if (size < k) {
      MergeRankElement[] newValue = new MergeRankElement[size];
      System.arraycopy(value, 0, newValue, 0, size);
      value = newValue;
    }

    return value;
  }

  public void insert(final int collPos, final int[] docs, final int[] weights, int from, int to)
      throws NxException {
    // Once k hits are held, later batches are skipped outright; within a batch, the loop stops at
    // the first refused insert.
    if (size < k) {
      for (int i = from; i < to; i++) {
        if (!insert(collPos, docs[i], weights[i])) {
          break;
        }
      }

      return;
    }
  }

  private boolean insert(int collPos, final int docID, final int weight) {
    // Returns false once full, which is the signal the batch loop uses to stop early.
    if (size < k) {
      MergeRankElement re = new MergeRankElement();
      re.init(collPos, docID, weight);
      value[size++] = re;
      return true;
    }

    return false;
  }

  @Override
  public void insert(int collPos, int[] docs, int[] weights, byte[][] sortFields, int from, int to)
      throws NxException {
    // Sort fields are dropped and only ids and weights reach the collector.
    insert(collPos, docs, weights, from, to);
  }
}
