/*
 * Runs several GroupCounters, one per group-by request, as one unit: each document slice is
 * counted by all of them, and results and filter sets come back in counter order.
 */
package m2.core.index.group;

import aiur.nexus.common.NxException;

import m2.context.msg.protocol.query.FilterSet;
import m2.context.msg.protocol.result.GroupResult;

public class GroupInfoCounter {
	private GroupCounter[] counter;
	private final int nCounter;
	private final GroupResult[] result;

	public GroupInfoCounter(GroupCounter[] counter) {
		this.counter = counter;
		this.nCounter = counter.length;
		this.result = new GroupResult[nCounter];
	}

	public void counting(int[] docs, int from, int to) throws NxException {
		for (int i = 0; i < nCounter; i++) {
			counter[i].counting(docs, from, to);
		}
	}

	public FilterSet[] getGroupFilterSet() throws NxException {
		FilterSet[] filters = new FilterSet[nCounter];
		FilterSet filter;
		int num = 0;

		for (int i = 0; i < nCounter; i++) {
			filter = counter[i].getGroupFilterSet();
			if (filter != null) {
				filters[num++] = filter;
			}
		}

		// Copies only the non-null filter sets, so the returned array may be shorter than the
		// number of counters and its positions need not line up with them.
		FilterSet[] result = new FilterSet[num];
		System.arraycopy(filters, 0, result, 0, num);
		return result;
	}

	public GroupResult[] getResult() throws NxException {
		// The same result array is refilled on every call, one entry per counter in counter order.
		for (int i = 0; i < nCounter; i++) {
			result[i] = counter[i].getResult();
		}
		return result;
	}
}
