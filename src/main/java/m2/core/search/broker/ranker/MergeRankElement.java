/*
 * Mutable hit record holding collection position, document id and weight; init overwrites all
 * three so one object can be reused.
 */
package m2.core.search.broker.ranker;

public class MergeRankElement {
  public int collPos;
  public int id;
  public int weight;

  public void init(int inCollPos, int inId, int inWeight) {
    this.collPos = inCollPos;
    this.id = inId;
    this.weight = inWeight;
  }
}
