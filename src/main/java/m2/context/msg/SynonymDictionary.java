package m2.context.msg;

import aiur.forge.util.vector.CharVector;

/**
 * Synonyms of a word: the value lists them separated by white space ("CAR AUTO").
 */
public class SynonymDictionary extends WordDictionary {

	private SynonymDictionary() {
	}

	public SynonymDictionary(int version) {
		super(version);
	}

	public void put(String word, String synonyms) {
		putWord(word, synonyms);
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
