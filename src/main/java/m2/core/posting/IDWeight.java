package m2.core.posting;

/**
 * A document ID and its weight, filled in place by nextAndWeight. An ID of -1 marks the end.
 */
public class IDWeight {
	public int id;
	public int weight;

	public IDWeight() {
		this(-1, 0);
	}

	public IDWeight(int id, int weight) {
		this.id = id;
		this.weight = weight;
	}
}
