/*
 * Holds one search request as mutable state that setters fill and the search side reads: the
 * result window and cut-off, the select, where, filter, group by and order by arrays, highlight
 * tags, option bits and named values. The static helpers test one option bit in any int, so
 * callers pass getSearchOption() to them. Filter, group by and order by start as empty arrays, but
 * select and where stay null until set, so readers must check those two.
 */
package m2.context.msg.protocol.query;

import java.util.HashMap;
import java.util.Map;

/**
 * A search request: the result window (start to end, both inclusive), the select, where, filter,
 * group by and order by lists, search option bits and named values (e.g. "maxHighlight").
 */
public class Query {
	// search option bits
	public static final int SYNONYM_EXTEND = 0x01;
	public static final int STOPWORD_EXTEND = 0x02;
	public static final int USE_PERCENTAGE = 0x04;
	public static final int BANNED_WORD_EXTEND = 0x08;
	public static final int PHRASE_EXACT = 0x10;

	private int resultStart = 0;
	/**
	 * Both ends are inclusive, so the default window 0 to 9 gives ten results.
	 */
	private int resultEnd = 9;
	private int resultCutOffSize = 0;
	private int searchOption = 0;
	private SelectSet[] selectFields;
	private WhereSet[] whereFields;
	private FilterSet[] filterFields = new FilterSet[0];
	private GroupBySet[] groupSelectFields = new GroupBySet[0];
	private OrderBySet[] orderbyFields = new OrderBySet[0];
	/**
	 * These are the default highlight tags; setHighlightTags replaces both at once and keeps the
	 * given arrays as they are.
	 */
	private char[] startTag = "<<".toCharArray();
	private char[] endTag = ">>".toCharArray();
	private final Map<String, String> values = new HashMap<String, String>();

	public int getResultStart() {
		return resultStart;
	}

	public int getResultEnd() {
		return resultEnd;
	}

	public void setResult(int start, int end) {
		this.resultStart = start;
		this.resultEnd = end;
	}

	/** the number of kept documents after which the total is estimated; 0 or less counts all */
	public int getResultCutOffSize() {
		return resultCutOffSize;
	}

	public void setResultCutOffSize(int resultCutOffSize) {
		this.resultCutOffSize = resultCutOffSize;
	}

	public SelectSet[] getSelectFields() {
		return selectFields;
	}

	/**
	 * The array is kept as given, so later changes the caller makes to it show through
	 * getSelectFields.
	 */
	public void setSelect(SelectSet[] selectFields) {
		this.selectFields = selectFields;
	}

	public WhereSet[] getWhereFields() {
		return whereFields;
	}

	public void setWhere(WhereSet[] whereFields) {
		this.whereFields = whereFields;
	}

	public FilterSet[] getFilterFields() {
		return filterFields;
	}

	public void setFilter(FilterSet[] filterFields) {
		this.filterFields = filterFields;
	}

	public GroupBySet[] getGroupSelectFields() {
		return groupSelectFields;
	}

	public void setGroupBy(GroupBySet[] groupSelectFields) {
		this.groupSelectFields = groupSelectFields;
	}

	public OrderBySet[] getOrderbyFields() {
		return orderbyFields;
	}

	public void setOrderby(OrderBySet[] orderbyFields) {
		this.orderbyFields = orderbyFields;
	}

	public int getSearchOption() {
		return searchOption;
	}

	public void setSearchOption(int searchOption) {
		this.searchOption = searchOption;
	}

	public String getValue(String key) {
		return values.get(key);
	}

	public void setValue(String key, String value) {
		// A repeated key replaces the earlier value, and getValue returns null for a key that was
		// never set.
		values.put(key, value);
	}

	/** highlight tags put around found keywords */
	public char[] getStartTag() {
		return startTag;
	}

	public char[] getEndTag() {
		return endTag;
	}

	public void setHighlightTags(char[] startTag, char[] endTag) {
		this.startTag = startTag;
		this.endTag = endTag;
	}

	/**
	 * Each test masks one bit, so options combine by OR: for option 0x05, synonym extend and use
	 * percentage are on and stopword extend is off.
	 */
	public static boolean isSynonymExtend(int option) {
		return (option & SYNONYM_EXTEND) != 0;
	}

	public static boolean isStopwordExtend(int option) {
		return (option & STOPWORD_EXTEND) != 0;
	}

	public static boolean isUsePercentage(int option) {
		return (option & USE_PERCENTAGE) != 0;
	}

	public static boolean isBannedWordExtend(int option) {
		return (option & BANNED_WORD_EXTEND) != 0;
	}

	public static boolean isPhraseExact(int option) {
		return (option & PHRASE_EXACT) != 0;
	}
}
