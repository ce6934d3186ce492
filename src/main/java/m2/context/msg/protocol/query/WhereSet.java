package m2.context.msg.protocol.query;

/**
 * One element of a where list: either an operator (AND, OR, NOT, brackets) or an operand (an
 * index id, a match method, keywords and their weights). The list is in infix order, e.g.
 * operand AND ( operand OR operand ).
 */
public class WhereSet {
	// operators
	public static final byte OP_AND = 51;
	public static final byte OP_OR = 52;
	public static final byte OP_NOT = 53;
	public static final byte OP_BRACE_OPEN = 54;
	public static final byte OP_BRACE_CLOSE = 55;

	// match methods of an operand (low bits), and the synonym flag ORed into them
	public static final byte HAS_ALL = 0x01;
	public static final byte HAS_ANY = 0x02;
	public static final byte SEMI_HAS_ANY = 0x04;
	public static final byte SYNONYM_EXTEND = 0x40;
	private static final byte METHOD_MASK = 0x0F;

	private final boolean operation;
	private final byte op;
	private final char[] field;
	private final char[][] keywords;
	private final int[] weight;

	/** an operator */
	public WhereSet(byte op) {
		this.operation = true;
		this.op = op;
		this.field = null;
		this.keywords = null;
		this.weight = null;
	}

	/**
	 * An operand: keywords searched in index <code>field</code> with <code>method</code>; one
	 * weight per keyword (negative keeps the index's own weight).
	 */
	public WhereSet(char[] field, byte method, char[][] keywords, int[] weight) {
		this.operation = false;
		this.op = method;
		this.field = field;
		this.keywords = keywords;
		this.weight = weight;
	}

	public boolean isOperation() {
		return operation;
	}

	/** the operator code, or the match method of an operand */
	public byte getOperation() {
		return op;
	}

	public char[] getField() {
		return field;
	}

	public char[][] getKeywords() {
		return keywords;
	}

	public int[] getWeight() {
		return weight;
	}

	public static boolean isHasAll(byte method) {
		return (method & METHOD_MASK) == HAS_ALL;
	}

	public static boolean isHasAny(byte method) {
		return (method & METHOD_MASK) == HAS_ANY;
	}

	public static boolean isSemiHasAny(byte method) {
		return (method & METHOD_MASK) == SEMI_HAS_ANY;
	}

	public static boolean isSynonymExtend(byte method) {
		return (method & SYNONYM_EXTEND) != 0;
	}
}
