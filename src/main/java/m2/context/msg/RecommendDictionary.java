package m2.context.msg;

import aiur.forge.util.vector.CharVector;

/**
 * Words recommended for a query word: the value is the recommended text.
 */
public class RecommendDictionary extends WordDictionary {

	private RecommendDictionary() {
	}

	public RecommendDictionary(int version) {
		super(version);
	}

	public void put(String word, String recommended) {
		putWord(word, recommended);
	}

	/**
	 * On a hit the output holds the value; on a miss it is left as it was.
	 */
	public boolean get(String word, CharVector output) {
		return get(word.toCharArray(), 0, word.length(), output);
	}

	public boolean get(char[] symbol, int begin, int length, CharVector output) {
		char[] value = lookup(symbol, begin, length);
		if (value == null)
			return false;
		output.init(value, 0, value.length);
		return true;
	}
}
