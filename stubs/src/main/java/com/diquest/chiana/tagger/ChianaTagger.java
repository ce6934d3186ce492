/*
 * Stand-in for the Chinese tagger of com.diquest.chiana (outside code that cannot be had). Words
 * come from Lucene SmartCN's HMMChineseTokenizer; the user word list is applied on top of them
 * here, since SmartCN takes no user dictionary.
 */
package com.diquest.chiana.tagger;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.cn.smart.HMMChineseTokenizer;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

/**
 * Word tags (by the characters of the word): 1 Chinese word, 2 Latin-letter word, 3 number, 0
 * punctuation or symbol. Idiom tag: 1.
 * <p>
 * The user word list (userword.dcd under the home, written by dic.ChianaUserDic) holds one word a
 * line. A listed word that SmartCN splits into several adjacent words is reported whole in
 * idiomResult. The list is shared by all taggers on one home; a reload is seen by all of them.
 */
public class ChianaTagger {

	public static final int TAG_CHINESE = 1;
	public static final int TAG_LATIN = 2;
	public static final int TAG_NUMBER = 3;
	public static final int TAG_SYMBOL = 0;
	public static final int TAG_IDIOM = 1;

	private static final Map<String, UserWords> DICS = new HashMap<String, UserWords>();

	public ChianaResult result = new ChianaResult();

	private UserWords userWords;
	private HMMChineseTokenizer tokenizer;

	public ChianaTagger() {
	}

	public void init(String home, int mode) {
		String path = new File(home, "userword.dcd").getAbsolutePath();
		synchronized (DICS) {
			userWords = DICS.get(path);
			if (userWords == null) {
				userWords = new UserWords(path);
				DICS.put(path, userWords);
				load(userWords);
			}
		}
		tokenizer = new HMMChineseTokenizer();
	}

	public void reloadSysUserDics() {
		load(userWords);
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

	public void analyze(char[] input) {
		ChianaResult r = new ChianaResult();
		r.input = input;

		List<int[]> words = new ArrayList<int[]>(); // position, length, tag
		try {
			OffsetAttribute offset = tokenizer.addAttribute(OffsetAttribute.class);
			tokenizer.setReader(new StringReader(new String(input)));
			tokenizer.reset();
			while (tokenizer.incrementToken()) {
				int s = offset.startOffset(), e = offset.endOffset();
				while (s < e && Character.isWhitespace(input[s]))
					s++;
				while (e > s && Character.isWhitespace(input[e - 1]))
					e--;
				if (s < e)
					words.add(new int[] { s, e - s, tag(input, s, e) });
			}
			tokenizer.end();
			tokenizer.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		fill(r.morphResult, words);

		Set<String> dic;
		int longest;
		synchronized (DICS) {
			dic = userWords.words;
			longest = userWords.longest;
		}
		List<int[]> idioms = new ArrayList<int[]>();
		for (int i = 0; i < words.size(); i++) {
			int start = words.get(i)[0];
			for (int j = i + 1; j < words.size(); j++) {
				int[] prev = words.get(j - 1), w = words.get(j);
				if (prev[0] + prev[1] != w[0] || w[0] + w[1] - start > longest)
					break;
				if (dic.contains(new String(input, start, w[0] + w[1] - start)))
					idioms.add(new int[] { start, w[0] + w[1] - start, TAG_IDIOM });
			}
		}
		r.idiomResult.wordNum = idioms.size();
		r.idiomResult.tag = new int[idioms.size()];
		r.idiomResult.position = new int[idioms.size()];
		r.idiomResult.wordLength = new int[idioms.size()];
		for (int i = 0; i < idioms.size(); i++) {
			r.idiomResult.position[i] = idioms.get(i)[0];
			r.idiomResult.wordLength[i] = idioms.get(i)[1];
			r.idiomResult.tag[i] = idioms.get(i)[2];
		}
		result = r;
	}

	private static void fill(ChianaResult.MorphResult m, List<int[]> words) {
		m.wordNum = words.size();
		m.position = new int[m.wordNum];
		m.wordLength = new int[m.wordNum];
		m.tag = new int[m.wordNum];
		for (int i = 0; i < m.wordNum; i++) {
			m.position[i] = words.get(i)[0];
			m.wordLength[i] = words.get(i)[1];
			m.tag[i] = words.get(i)[2];
		}
	}

	private static int tag(char[] in, int s, int e) {
		boolean letter = false, digit = false;
		for (int i = s; i < e; i++) {
			if (Character.UnicodeScript.of(in[i]) == Character.UnicodeScript.HAN)
				return TAG_CHINESE;
			if (Character.isLetter(in[i]))
				letter = true;
			else if (Character.isDigit(in[i]))
				digit = true;
		}
		return letter ? TAG_LATIN : digit ? TAG_NUMBER : TAG_SYMBOL;
	}

	private static void load(UserWords u) {
		Set<String> words = new HashSet<String>();
		int longest = 0;
		File file = new File(u.path);
		if (file.isFile()) {
			try {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					line = line.trim();
					if (line.length() > 0) {
						words.add(line);
						longest = Math.max(longest, line.length());
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		synchronized (DICS) {
			u.words = words;
			u.longest = longest;
		}
	}

	private static final class UserWords {
		final String path;
		Set<String> words;
		int longest;

		UserWords(String path) {
			this.path = path;
		}
	}
}
