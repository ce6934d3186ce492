/*
 * Mutable id and weight pair; init overwrites both so instances can be reused.
 */
package m2.core.search.ranker;

public class RankElement {
	public int id;
	public int weight;

	public void init(final int inId, final int inWeight) {
		id = inId;
		weight = inWeight;
	}
}
