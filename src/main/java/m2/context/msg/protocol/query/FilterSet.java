package m2.context.msg.protocol.query;

/**
 * A filter on a filter index (or on "weight"). Operation: low 4 bits 1 match, 2 not, 3 range,
 * 4 partial match, 5 prefix match, 6 suffix match, 7 partial not, 8 prefix not, 9 suffix not,
 * 10 secure; ORed with 0x10 (adjust the weight by <code>weight</code> instead of dropping) and
 * 0x20 (every value must hold, multi-value indexes). A range takes (low, high) pairs.
 */
public class FilterSet {
	public static final byte OP_MATCH = 1;
	public static final byte OP_NOT = 2;
	public static final byte OP_RANGE = 3;
	public static final byte OP_PARTIAL_MATCH = 4;
	public static final byte OP_PREFIX_MATCH = 5;
	public static final byte OP_SUFFIX_MATCH = 6;
	public static final byte OP_PARTIAL_NOT = 7;
	public static final byte OP_PREFIX_NOT = 8;
	public static final byte OP_SUFFIX_NOT = 9;
	public static final byte OP_SECURE = 10;
	public static final byte OP_WEIGHT_ADJUST = 0x10;
	public static final byte OP_CONDITION_ALL = 0x20;

	private final byte operation;
	private final char[] field;
	private final char[][] keyword;
	private final int weight;

	public FilterSet(byte operation, char[] field, char[][] keyword) {
		this(operation, field, keyword, 0);
	}

	public FilterSet(byte operation, char[] field, String keyword) {
		this(operation, field, new char[][] { keyword.toCharArray() }, 0);
	}

	public FilterSet(byte operation, char[] field, char[][] keyword, int weight) {
		this.operation = operation;
		this.field = field;
		this.keyword = keyword;
		this.weight = weight;
	}

	public byte getOperation() {
		return operation;
	}

	public char[] getField() {
		return field;
	}

	public char[][] getKeyword() {
		return keyword;
	}

	/** the weight cut-off of the "weight" filter, or the value a weight-adjust filter adds */
	public int getWeight() {
		return weight;
	}
}
