package m2.context.msg;

/**
 * What a keyword shop lookup found for a word.
 */
public class KeywordShopEntry {
	String value;

	public String getValue() {
		return value;
	}
}
