/*
 * Contract for rankers that take batches of weighted ids and return ranked elements.
 */
package m2.core.search.ranker;

import aiur.nexus.common.NxException;

public interface IRankService {
	RankElement[] purgeAndSerialize();
	void insert(int[] ids, int[] weights, int from, int to) throws NxException;
}
