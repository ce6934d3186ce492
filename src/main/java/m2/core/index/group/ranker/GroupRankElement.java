/*
 * Mutable holder of a group id and its count; init stores the array reference, not a copy.
 */
package m2.core.index.group.ranker;

public class GroupRankElement {
	public char fieldID[];
	public int count;
	
	public void init(char fieldID[], int count) {
		this.fieldID = fieldID;
		this.count = count;
	}

}
