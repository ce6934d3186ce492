/*
 * Keeps the k groups that rank highest by count, breaking ties by field id. The heap root is the
 * current weakest group, so a new candidate only needs comparing with value[0].
 */
package m2.core.index.group.ranker;

import aiur.forge.util.CharUtil;

public final class GroupCountRanker extends AbstractTopKGroupRanker<GroupRankElement> {
	
	private boolean isDesc;

	public GroupCountRanker(int k, boolean isDesc) {
		super(k);
		this.isDesc = isDesc;
	}
	
	private int compareTo(GroupRankElement one, char[] fieldID, int count) {
		int diff;
		if (isDesc) {
			// With isDesc, a lower count compares lower and sits at the root to be evicted, so the
			// highest counts are kept; for example, a root count of 3 against a candidate count of
			// 5 gives -2.
			diff = one.count - count;
		}
		else {
			diff = count - one.count;
		}
		
		if (diff != 0) {
			return diff;
		}
		
		return CharUtil.compareTo(fieldID, one.fieldID);
	}

	protected int compareTo(GroupRankElement one, GroupRankElement two) {
		return compareTo(one, two.fieldID, two.count);
	}

	public void insert(char[] fieldID, int count) {
		GroupRankElement top;
		
		if (size == k) {
			// A candidate that compares no better than the root is dropped. Otherwise the evicted
			// root object is reused through init instead of allocating a new one.
			if (compareTo(value[0], fieldID, count) >= 0) {
				return;
			}
			top = removeTop();
		}
		else {
			top = new GroupRankElement();
		}
		top.init(fieldID, count);
		insertInternal(top);
	}

	public void insert(char fieldID[][], int count[], int start, int stop) {
		for (int i = start; i < stop; i++) {
			insert(fieldID[i], count[i]);
		}
	}
}
