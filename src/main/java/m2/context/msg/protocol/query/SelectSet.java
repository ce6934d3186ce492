package m2.context.msg.protocol.query;

/**
 * A field to return, with display options: 0x10 plain, ORed with 0x01 summary, 0x02 highlight,
 * 0x04 synonym highlight.
 */
public class SelectSet {
	public static final byte OPTION_BASE = 0x10;
	public static final byte OPTION_SUMMARY = 0x11;
	public static final byte OPTION_HIGHLIGHT = 0x12;
	public static final byte OPTION_SYNONYM_HIGHLIGHT = 0x14;
	public static final int DEFAULT_SUMMARY_SIZE = 256;

	private final char[] field;
	private final byte option;
	private final int summarySize;

	public SelectSet(char[] field) {
		this(field, OPTION_BASE, DEFAULT_SUMMARY_SIZE);
	}

	public SelectSet(char[] field, byte option, int summarySize) {
		this.field = field;
		this.option = option;
		this.summarySize = summarySize;
	}

	public char[] getField() {
		return field;
	}

	public byte getOption() {
		return option;
	}

	public int getSummarySize() {
		return summarySize;
	}
}
