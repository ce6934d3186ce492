package m2.context.msg.protocol.result;

/**
 * The counts of one group by: group names and their document counts.
 */
public class GroupResult {
	private final byte type;
	private char[][] ids;
	private int[] values;
	private int size;
	private int added;

	/** room for <code>size</code> groups, filled by addResult (or set by setIds/setValues) */
	public GroupResult(byte type, int size) {
		this.type = type;
		this.ids = new char[size][];
		this.values = new int[size];
		this.size = size;
	}

	public byte getType() {
		return type;
	}

	public void addResult(char[] id, int value) {
		ids[added] = id;
		values[added++] = value;
	}

	public void trimSize(int size) {
		this.size = size;
	}

	public int groupResultSize() {
		return size;
	}

	/** the group names; the array may be longer than groupResultSize() */
	public char[][] getIds() {
		return ids;
	}

	public int[] getIntValues() {
		return values;
	}

	public void setIds(char[][] ids) {
		this.ids = ids;
		this.size = ids.length;
	}

	public void setValues(int[] values) {
		this.values = values;
	}
}
