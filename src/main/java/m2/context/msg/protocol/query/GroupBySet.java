package m2.context.msg.protocol.query;

/**
 * A group count on a group index. Operations (ORed): 0x21 match count, 0x22 price range count,
 * 0x24 order by name, 0x28 order by count. The order argument is "ASC|DESC [start end]"; the
 * group filter keeps only the documents of one group ("value", or "low~high" for a range count).
 */
public class GroupBySet {
	public static final byte OP_NONE = 0x20;
	public static final byte OP_MATCH_COUNT = 0x21;
	public static final byte OP_RANGE_COUNT = 0x22;
	public static final byte OP_ORDER_NAME = 0x24;
	public static final byte OP_ORDER_COUNT = 0x28;

	private final char[][] category;
	private final byte[] operations;
	private final char[][] arguments;
	private final char[] groupFilter;

	public GroupBySet(char[] category, byte[] operations, char[][] arguments, char[] groupFilter) {
		this.category = new char[][] { category };
		this.operations = operations;
		this.arguments = arguments;
		this.groupFilter = groupFilter;
	}

	public char[] getCategory(int i) {
		return category[i];
	}

	public int getOperationCount() {
		return operations.length;
	}

	public byte[] getOperations() {
		return operations;
	}

	public char[][] getArguments() {
		return arguments;
	}

	public char[] getArgument(int i) {
		return arguments[i];
	}

	public char[] getGroupFilter() {
		return groupFilter;
	}
}
