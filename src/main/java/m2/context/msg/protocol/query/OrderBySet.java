package m2.context.msg.protocol.query;

/**
 * Result order: a sort index (or "weight") with an operation 'c' data, 'a' weight then data,
 * 'b' data then weight, 'd' weight merged with data, 'e' weight added to data; order true is
 * ascending.
 */
public class OrderBySet {
	public static final byte OP_WEIGHT_DATA = 'a';
	public static final byte OP_DATA_WEIGHT = 'b';
	public static final byte OP_DATA = 'c';
	public static final byte OP_WEIGHT_MERGE_DATA = 'd';
	public static final byte OP_WEIGHT_ADD_DATA = 'e';

	private final char[] field;
	private final boolean order;
	private final byte operation;

	public OrderBySet(char[] field, boolean order, byte operation) {
		this.field = field;
		this.order = order;
		this.operation = operation;
	}

	public char[] getField() {
		return field;
	}

	public boolean getOrder() {
		return order;
	}

	public byte getOperation() {
		return operation;
	}
}
