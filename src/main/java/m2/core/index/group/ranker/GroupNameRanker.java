/*
 * Keeps k groups chosen only by field id order, with the direction set by isDesc. The count is
 * stored with each element but never compared. Eviction through the heap root works the same way
 * as in the count ranker.
 */
package m2.core.index.group.ranker;

import aiur.forge.util.CharUtil;

public class GroupNameRanker extends AbstractTopKGroupRanker<GroupRankElement> {

	private boolean isDesc;

	public GroupNameRanker(int k, boolean isDesc) {
		super(k);
		this.isDesc = isDesc;
	}
	
	private int compareTo(GroupRankElement one, char[] fieldID, int count) {
		int diff;
		if (isDesc) {
			// The argument order flips with isDesc, so the root holds whichever id must leave
			// first for that direction.
			diff = CharUtil.compareTo(one.fieldID, fieldID);
		}
		else {
			diff = CharUtil.compareTo(fieldID, one.fieldID);
		}
		return diff;
	}

	protected int compareTo(GroupRankElement one, GroupRankElement two) {
		return compareTo(one, two.fieldID, two.count);
	}

	public void insert(char[] fieldID, int count) {
		GroupRankElement top;
		
		if (size == k) {
			// Ties on field id also count as no better, so a duplicate id is dropped once the heap
			// holds k elements.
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
