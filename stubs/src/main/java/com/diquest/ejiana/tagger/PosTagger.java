/*
 * Stand-in for the English tagger of com.diquest.ejiana (outside code that cannot be had). The
 * work is Lucene's: StandardTokenizer, LowerCaseFilter, SetKeywordMarkerFilter (user dictionary
 * words) and PorterStemFilter; English stop words are Lucene's EnglishAnalyzer list.
 */
package com.diquest.ejiana.tagger;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.en.PorterStemFilter;
import org.apache.lucene.analysis.miscellaneous.SetKeywordMarkerFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.KeywordAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

/**
 * Term tags (the extractor takes tags below 50): 1 word, 2 number, 3 word of another script
 * (Han, kana, Hangul, ...), 4 user dictionary word (not stemmed), 50 stop word, 51 emoji.
 * Additional tags: 0 user dictionary phrase.
 * <p>
 * The user dictionary (dic/udic.dcd under the home, or the file given to reloadDic; written by
 * dic.DQUniUserDic) lists one word or phrase a line. A word is kept as written (no stemming, never a
 * stop word); a phrase found in the text (its words one after the other) is an additional term. A
 * dictionary file is shared by every tagger reading it; a reload is seen by all of them.
 */
public class PosTagger {

	public static final int TAG_WORD = 1;
	public static final int TAG_NUMBER = 2;
	public static final int TAG_OTHER_SCRIPT = 3;
	public static final int TAG_USER_WORD = 4;
	public static final int TAG_STOP_WORD = 50;
	public static final int TAG_EMOJI = 51;
	public static final int TAG_USER_PHRASE = 0;

	private static final Map<String, Dic> DICS = new HashMap<String, Dic>();

	private Dic dic;
	private StandardTokenizer tokenizer;

	public PosTagger() {
	}

	public void init(String home, int mode) {
		dic = dic(new File(home, "dic/udic.dcd").getAbsolutePath());
		tokenizer = new StandardTokenizer();
	}

	/**
	 * Reads the user dictionary file again (for every tagger that reads it) and uses it from now on.
	 */
	public void reloadDic(String dcdPath) {
		Dic d = dic(new File(dcdPath).getAbsolutePath());
		load(d);
		dic = d;
	}

	public void fine() {
		if (tokenizer != null) {
			try {
				tokenizer.close();
			} catch (IOException e) {
			}
			tokenizer = null;
		}
	}

	public void analyze(EJianaBuffer b) {
		char[] in = b.input;
		b.analInput = lower(in);
		CharArraySet words;
		List<String[]> phrases;
		synchronized (DICS) {
			words = dic.words;
			phrases = dic.phrases;
		}

		List<int[]> terms = new ArrayList<int[]>(); // start, length, tag, stemStart, stemLength
		StringBuilder stems = new StringBuilder();
		try {
			tokenizer.setReader(new StringReader(new String(in)));
			TokenStream ts = new PorterStemFilter(new SetKeywordMarkerFilter(new LowerCaseFilter(tokenizer), words));
			CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
			OffsetAttribute offset = ts.addAttribute(OffsetAttribute.class);
			TypeAttribute type = ts.addAttribute(TypeAttribute.class);
			KeywordAttribute keyword = ts.addAttribute(KeywordAttribute.class);
			ts.reset();
			while (ts.incrementToken()) {
				int s = offset.startOffset(), len = offset.endOffset() - s;
				int tag;
				String t = type.type();
				if (keyword.isKeyword()) {
					tag = TAG_USER_WORD;
				} else if (EnglishAnalyzer.ENGLISH_STOP_WORDS_SET.contains(b.analInput, s, len)) {
					tag = TAG_STOP_WORD;
				} else if (t.equals(StandardTokenizer.TOKEN_TYPES[StandardTokenizer.NUM])) {
					tag = TAG_NUMBER;
				} else if (t.equals(StandardTokenizer.TOKEN_TYPES[StandardTokenizer.ALPHANUM])) {
					tag = TAG_WORD;
				} else if (t.equals(StandardTokenizer.TOKEN_TYPES[StandardTokenizer.EMOJI])) {
					tag = TAG_EMOJI;
				} else {
					tag = TAG_OTHER_SCRIPT;
				}
				int stemStart = stems.length();
				if (keyword.isKeyword())
					stems.append('=');
				else
					stems.append(term.buffer(), 0, term.length());
				terms.add(new int[] { s, len, tag, stemStart, stems.length() - stemStart });
			}
			ts.end();
			ts.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		b.nTerm = terms.size();
		b.termStart = new int[b.nTerm];
		b.termLength = new int[b.nTerm];
		b.termTag = new int[b.nTerm];
		b.stemStart = new int[b.nTerm];
		b.stemLength = new int[b.nTerm];
		for (int i = 0; i < b.nTerm; i++) {
			int[] t = terms.get(i);
			b.termStart[i] = t[0];
			b.termLength[i] = t[1];
			b.termTag[i] = t[2];
			b.stemStart[i] = t[3];
			b.stemLength[i] = t[4];
		}
		b.stem = stems.toString().toCharArray();

		// user dictionary phrases: their words as consecutive terms
		List<int[]> found = new ArrayList<int[]>();
		for (int i = 0; i < b.nTerm; i++) {
			for (String[] phrase : phrases) {
				if (i + phrase.length > b.nTerm)
					continue;
				int k = 0;
				while (k < phrase.length && phrase[k].equals(new String(b.analInput, b.termStart[i + k], b.termLength[i + k])))
					k++;
				if (k == phrase.length) {
					int last = i + k - 1;
					found.add(new int[] { b.termStart[i], b.termStart[last] + b.termLength[last] - b.termStart[i] });
				}
			}
		}
		b.nAdditional = found.size();
		b.additionalTag = new int[b.nAdditional];
		b.additionalStart = new int[b.nAdditional];
		b.additionalLength = new int[b.nAdditional];
		for (int i = 0; i < b.nAdditional; i++) {
			b.additionalTag[i] = TAG_USER_PHRASE;
			b.additionalStart[i] = found.get(i)[0];
			b.additionalLength[i] = found.get(i)[1];
		}
		b.additional = b.analInput;
	}

	/**
	 * Lower case, char by char, so that offsets stay those of the input.
	 */
	private static char[] lower(char[] in) {
		char[] out = new char[in.length];
		for (int i = 0; i < in.length; i++)
			out[i] = Character.toLowerCase(in[i]);
		return out;
	}

	private static Dic dic(String path) {
		synchronized (DICS) {
			Dic d = DICS.get(path);
			if (d == null) {
				d = new Dic(path);
				DICS.put(path, d);
				load(d);
			}
			return d;
		}
	}

	private static void load(Dic d) {
		CharArraySet words = new CharArraySet(16, true);
		List<String[]> phrases = new ArrayList<String[]>();
		File file = new File(d.path);
		if (file.isFile()) {
			try {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					String[] w = line.trim().toLowerCase(Locale.ROOT).split("\\s+");
					if (w[0].length() == 0)
						continue;
					if (w.length == 1)
						words.add(w[0]);
					else
						phrases.add(w);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		synchronized (DICS) {
			d.words = CharArraySet.unmodifiableSet(words);
			d.phrases = phrases;
		}
	}

	private static final class Dic {
		final String path;
		CharArraySet words;
		List<String[]> phrases;

		Dic(String path) {
			this.path = path;
		}
	}
}
