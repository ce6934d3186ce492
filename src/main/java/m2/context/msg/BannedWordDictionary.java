/*
 * Keeps banned words as entries with no value in the shared word store, so a word is banned
 * exactly when lookup finds it.
 */
package m2.context.msg;

/**
 * Words that may not be searched.
 */
public class BannedWordDictionary extends WordDictionary {

	private BannedWordDictionary() {
	}

	public BannedWordDictionary(int version) {
		super(version);
	}

	public void add(String word) {
		// The null value is stored as an empty array, so lookup still returns non-null for every
		// added word.
		putWord(word, null);
	}

	public boolean find(String word) {
		return lookup(word) != null;
	}

	public boolean find(char[] symbol, int begin, int length) {
		return lookup(symbol, begin, length) != null;
	}
}
