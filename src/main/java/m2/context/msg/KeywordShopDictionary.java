package m2.context.msg;

/**
 * Query words bought by an advertiser, each with the text shown for it.
 */
public class KeywordShopDictionary extends WordDictionary {

	private KeywordShopDictionary() {
	}

	public KeywordShopDictionary(int version) {
		super(version);
	}

	public void put(String word, String value) {
		putWord(word, value);
	}

	/**
	 * On a hit the entry holds the word's value; on a miss it is left as it was.
	 */
	public boolean find(char[] symbol, int begin, int length, KeywordShopEntry entry) {
		char[] value = lookup(symbol, begin, length);
		if (value == null)
			return false;
		entry.value = new String(value);
		return true;
	}
}
