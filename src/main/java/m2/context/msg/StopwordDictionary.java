/*
 * Keeps stopwords as entries with no value, checked ignoring case by string, char range or
 * CharVector; all three reach the same lookup.
 */
package m2.context.msg;

import aiur.forge.util.vector.CharVector;

/**
 * Words left out of the index and of queries.
 */
public class StopwordDictionary extends WordDictionary {

	private StopwordDictionary() {
	}

	public StopwordDictionary(int version) {
		super(version);
	}

	public void add(String word) {
		putWord(word, null);
	}

	public boolean find(String word) {
		return lookup(word) != null;
	}

	public boolean find(char[] symbol, int begin, int length) {
		return lookup(symbol, begin, length) != null;
	}

	public boolean find(CharVector cv) {
		// Uses only the vector's window from start for length chars, not its whole backing array.
		return find(cv.vector, cv.start, cv.length);
	}
}
