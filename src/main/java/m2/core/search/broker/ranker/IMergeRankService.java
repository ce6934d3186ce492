package m2.core.search.broker.ranker;

import aiur.nexus.common.NxException;

/**
 * Collects candidates per collection and yields them as one array; insert reads the half-open
 * range [from, to).
 */
public interface IMergeRankService {
  /**
   * Clean up all and serialize the internal data structure
   * @return
   */
  public MergeRankElement[] purgeAndSerialize();
  
  /**
   * Insert documents with collection information.
   * @throws NxException 
   */
  public void insert(int collPos, int[] docs, int[] weights, byte[][] sortFields, int from, int to) throws NxException;

}
