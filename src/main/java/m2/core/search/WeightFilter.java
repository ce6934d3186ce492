/*
 * Compacts parallel document and weight arrays in place, keeping only entries whose weight is at
 * least the cutoff; the plain filter method refuses with NxException.
 */
package m2.core.search;

import aiur.nexus.common.NxException;

import m2.core.index.filter.DocumentFilter;

public class WeightFilter implements DocumentFilter {
  private final int cutoff;  
  
  public WeightFilter(int cutoff) {
    this.cutoff = cutoff;
  }
      
  /**
   * Kept pairs move toward from in their original order and their count is returned; weights 5,1,7
   * with cutoff 5 leave 5,7 at from and return 2, and later slots keep their old values.
   */
  public int filterWithWeight(int[] docs, int[] weights, int from, int to) {
    int writePos = from;
    
    for (int i = from; i < to; i++) {
      if (weights[i] >= cutoff) {
        docs[writePos] = docs[i];
        weights[writePos] = weights[i];
        writePos++;
      }
    }
    
    return writePos - from;
  }

  @Override
  public int filter(int[] docs, int from, int to) throws NxException {
    throw new NxException("WeightFilter", "[ERROR] filter documents", "Unsupported method.");
  }
}
