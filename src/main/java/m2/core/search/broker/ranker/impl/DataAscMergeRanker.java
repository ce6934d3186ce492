/*
 * Keeps the k hits with the smallest sort keys. compareTo rates an element higher when its data is
 * smaller, and the base heap retains the highest-rated ones.
 */
package m2.core.search.broker.ranker.impl;

import m2.core.search.broker.ranker.MergeRankElementWithData;

public final class DataAscMergeRanker extends DataMergeRanker {
  public DataAscMergeRanker(int k) {
    super(k);
  }

  @Override
  protected int compareTo(MergeRankElementWithData one, final int inId, final int inWeight,
      final byte[] inData, int inOffset, final int inLength) {
    int diff;
    final int len = one.dataLength < inLength ? one.dataLength : inLength;
    final byte[] oneData = one.data;

    for (int i = 0; i < len; i++) {
      // When the first bytes differ in their top bit, the difference is negated, which compares
      // the first byte as signed: 0x80 ranks before 0x01. Such bytes always differ, so this branch
      // only decides at index 0.
      if ((oneData[0] < 0 && inData[inOffset] >= 0) || (oneData[0] >= 0 && inData[inOffset] < 0)) {
        // special case
        diff = (255 - ((int) inData[inOffset + i] & 0xff)) - (255 - ((int) oneData[i] & 0xff));
      } else {
        diff = ((int) inData[inOffset + i] & 0xff) - ((int) oneData[i] & 0xff);
      }
      
      if (diff == 0) {
        continue;
      }

      return diff;
    }

    // When one key is a prefix of the other, the shorter ranks higher; equal keys then fall back
    // to the larger id ranking higher.
    diff = inLength - one.dataLength;
    if (diff != 0) {
      return diff;
    }

    return one.id - inId;
  }
}
