package m2.context.msg;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import aiur.stargate.msg.Transmitable;

/**
 * The store of the dictionaries: words, each with a text value. Words match ignoring case (they
 * are kept upper-cased, as the index looks them up). Written as the version, the number of
 * entries, then each word and value as an int length and 2-byte chars.
 */
abstract class WordDictionary extends Transmitable {
	private static final char[] NONE = new char[0];

	private final Map<String, char[]> words = new HashMap<String, char[]>();
	private int version;

	WordDictionary() {
	}

	WordDictionary(int version) {
		this.version = version;
	}

	void putWord(String word, String value) {
		words.put(key(word.toCharArray(), 0, word.length()), value == null ? NONE : value.toCharArray());
	}

	/** The word's value, null when the word is not there. */
	char[] lookup(char[] symbol, int begin, int length) {
		return words.get(key(symbol, begin, length));
	}

	char[] lookup(String word) {
		return lookup(word.toCharArray(), 0, word.length());
	}

	private static String key(char[] symbol, int begin, int length) {
		char[] k = new char[length];
		for (int i = 0; i < length; i++)
			k[i] = Character.toUpperCase(symbol[begin + i]);
		return new String(k);
	}

	protected void writeData(DataOutput out) throws IOException {
		out.writeInt(version);
		out.writeInt(words.size());
		for (Map.Entry<String, char[]> e : words.entrySet()) {
			out.writeInt(e.getKey().length());
			out.writeChars(e.getKey());
			out.writeInt(e.getValue().length);
			out.writeChars(new String(e.getValue()));
		}
	}

	protected void readData(DataInput in) throws IOException {
		version = in.readInt();
		int n = in.readInt();
		words.clear();
		for (int i = 0; i < n; i++) {
			String word = new String(readChars(in));
			words.put(word, readChars(in));
		}
	}

	private static char[] readChars(DataInput in) throws IOException {
		char[] c = new char[in.readInt()];
		for (int i = 0; i < c.length; i++)
			c[i] = in.readChar();
		return c;
	}
}
