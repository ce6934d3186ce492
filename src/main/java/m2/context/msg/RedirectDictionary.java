package m2.context.msg;

import aiur.forge.util.vector.CharVector;

/**
 * Query words that send the user to a page. The value is the first day (yyyyMMdd), the last day
 * (yyyyMMdd) and the URL, written one after another: "2024010120241231http://localhost/sale".
 */
public class RedirectDictionary extends WordDictionary {

	private RedirectDictionary() {
	}

	public RedirectDictionary(int version) {
		super(version);
	}

	public void put(String word, String value) {
		putWord(word, value);
	}

	/**
	 * On a hit the output holds the value; on a miss it is left as it was.
	 */
	public boolean get(char[] symbol, int begin, int length, CharVector output) {
		char[] value = lookup(symbol, begin, length);
		if (value == null)
			return false;
		output.init(value, 0, value.length);
		return true;
	}
}
