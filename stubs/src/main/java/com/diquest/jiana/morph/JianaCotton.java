/*
 * Stand-in for the Korean morphological analyzer of com.diquest.jiana (outside code that cannot be
 * had). The analysis is Lucene's Korean analyzer (Nori); this class turns its tokens into the
 * terms, eojeols and compound nouns that CottonBuffer carries.
 */
package com.diquest.jiana.morph;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.ko.KoreanTokenizer;
import org.apache.lucene.analysis.ko.POS;
import org.apache.lucene.analysis.ko.dict.Dictionary;
import org.apache.lucene.analysis.ko.dict.UserDictionary;
import org.apache.lucene.analysis.ko.tokenattributes.PartOfSpeechAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

/**
 * init(home, flags): flag bit 0x01 splits compound nouns into their parts and reports the compounds
 * as additional terms; bit 0x20 (the newer engine) changes nothing here.
 * <p>
 * Term tags from Nori's part of speech: NNG, NNP, NR, SN, SH → 1 noun; NNBC → 4 unit noun; SL → 2
 * English; UNKNOWN, UNA, NA → 3 unknown; anything else (particles, endings, verbs, adverbs, bound
 * nouns, pronouns, symbols, ...) → 0 non-noun.
 * <p>
 * User dictionaries (under home/data, written by hdic.DQUniUserDic and hdic.DQUniCnDic): the newest
 * udic*.dcd, lcndic*.dcd and fcndic*.dcd, each a list of "word [part ...]" lines, make up Nori's user
 * dictionary. They are shared by all analyzers on one home; a reload is seen by all of them.
 */
public class JianaCotton {

	public static final byte COMPOUND_NOUN = 0x01;

	private static final Map<String, Dics> DICS = new HashMap<String, Dics>();

	private String home;
	private byte flags;
	private KoreanTokenizer tokenizer;
	private Dics dics;
	private int dicVersion = -1;

	public JianaCotton() {
	}

	public void init(String home, byte flags) {
		this.home = new File(home).getAbsolutePath();
		this.flags = flags;
		synchronized (DICS) {
			dics = DICS.get(this.home);
			if (dics == null) {
				dics = new Dics();
				DICS.put(this.home, dics);
				load(this.home, dics);
			}
		}
	}

	/**
	 * Reads the user dictionaries of this home again, for every analyzer on it.
	 */
	public void reloadSysUserDics() {
		load(home, dics);
	}

	public void reloadCnDics() {
		load(home, dics);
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

	public void analyze(CottonBuffer cb) {
		char[] in = cb.input;
		boolean compound = (flags & COMPOUND_NOUN) != 0;

		// eojeols: runs of non-white-space characters
		List<int[]> eojs = new ArrayList<int[]>();
		for (int i = 0; i < in.length;) {
			if (Character.isWhitespace(in[i])) {
				i++;
				continue;
			}
			int s = i;
			while (i < in.length && !Character.isWhitespace(in[i]))
				i++;
			eojs.add(new int[] { s, i - s });
		}

		// terms: start, length, tag
		List<int[]> tokens = tokenize(in, compound);
		List<int[]> terms = new ArrayList<int[]>();
		int t = 0;
		for (int[] eoj : eojs) {
			int end = eoj[0] + eoj[1];
			int before = terms.size();
			while (t < tokens.size() && tokens.get(t)[0] < end) {
				if (tokens.get(t)[0] >= eoj[0])
					terms.add(tokens.get(t));
				t++;
			}
			if (terms.size() == before) {
				// characters the analyzer gave no token for still make one (non-noun) term
				terms.add(new int[] { eoj[0], eoj[1], 0 });
			}
		}

		cb.nTerm = terms.size();
		cb.termStart = new int[cb.nTerm];
		cb.termLength = new int[cb.nTerm];
		cb.termTag = new int[cb.nTerm];
		for (int i = 0; i < cb.nTerm; i++) {
			cb.termStart[i] = terms.get(i)[0];
			cb.termLength[i] = terms.get(i)[1];
			cb.termTag[i] = terms.get(i)[2];
		}
		cb.nEoj = eojs.size();
		cb.eojStart = new int[cb.nEoj];
		cb.eojLength = new int[cb.nEoj];
		for (int i = 0; i < cb.nEoj; i++) {
			cb.eojStart[i] = eojs.get(i)[0];
			cb.eojLength[i] = eojs.get(i)[1];
		}

		// compound nouns: runs of two or more nouns that touch (so lie in one eojeol)
		List<int[]> comps = new ArrayList<int[]>();
		if (compound) {
			for (int i = 0; i < cb.nTerm;) {
				int j = i;
				while (j + 1 < cb.nTerm && cb.termTag[j] == 1 && cb.termTag[j + 1] == 1
						&& cb.termStart[j] + cb.termLength[j] == cb.termStart[j + 1]) {
					j++;
				}
				if (j > i)
					comps.add(new int[] { i, j });
				i = j + 1;
			}
		}
		cb.nAdditional = comps.size();
		cb.additionalStart = new int[cb.nAdditional];
		cb.additionalLength = new int[cb.nAdditional];
		cb.additionalMFrom = new int[cb.nAdditional];
		cb.additionalMTo = new int[cb.nAdditional];
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cb.nAdditional; i++) {
			int from = comps.get(i)[0], to = comps.get(i)[1];
			int s = cb.termStart[from];
			int len = cb.termStart[to] + cb.termLength[to] - s;
			cb.additionalMFrom[i] = from;
			cb.additionalMTo[i] = to;
			cb.additionalStart[i] = sb.length();
			cb.additionalLength[i] = len;
			sb.append(in, s, len);
		}
		cb.additional = sb.toString().toCharArray();
	}

	/**
	 * Nori's tokens as {start, length, tag}, white space trimmed off; a compound (from the user
	 * dictionary) is given as its parts when compound is set.
	 */
	private List<int[]> tokenize(char[] in, boolean compound) {
		List<int[]> out = new ArrayList<int[]>();
		try {
			KoreanTokenizer tk = tokenizer();
			OffsetAttribute offset = tk.addAttribute(OffsetAttribute.class);
			PartOfSpeechAttribute pos = tk.addAttribute(PartOfSpeechAttribute.class);
			tk.setReader(new StringReader(new String(in)));
			tk.reset();
			while (tk.incrementToken()) {
				int s = offset.startOffset(), e = offset.endOffset();
				while (s < e && Character.isWhitespace(in[s]))
					s++;
				while (e > s && Character.isWhitespace(in[e - 1]))
					e--;
				if (s == e)
					continue;
				Dictionary.Morpheme[] parts = pos.getMorphemes();
				if (compound && pos.getPOSType() == POS.Type.COMPOUND && parts != null && joins(parts, in, s, e)) {
					int p = s;
					for (Dictionary.Morpheme m : parts) {
						out.add(new int[] { p, m.surfaceForm.length(), tag(m.posTag) });
						p += m.surfaceForm.length();
					}
				} else {
					out.add(new int[] { s, e - s, tag(pos.getLeftPOS()) });
				}
			}
			tk.end();
			tk.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out;
	}

	private static boolean joins(Dictionary.Morpheme[] parts, char[] in, int s, int e) {
		StringBuilder sb = new StringBuilder();
		for (Dictionary.Morpheme m : parts)
			sb.append(m.surfaceForm);
		return sb.toString().equals(new String(in, s, e - s));
	}

	static int tag(POS.Tag tag) {
		switch (tag) {
		case NNG:
		case NNP:
		case NR:
		case SN:
		case SH:
			return 1;
		case SL:
			return 2;
		case UNKNOWN:
		case UNA:
		case NA:
			return 3;
		case NNBC:
			return 4;
		default:
			return 0;
		}
	}

	private KoreanTokenizer tokenizer() {
		synchronized (DICS) {
			if (tokenizer == null || dicVersion != dics.version) {
				fine();
				tokenizer = new KoreanTokenizer(TokenStream.DEFAULT_TOKEN_ATTRIBUTE_FACTORY, dics.dic,
						KoreanTokenizer.DecompoundMode.NONE, false, false);
				dicVersion = dics.version;
			}
		}
		return tokenizer;
	}

	private static void load(String home, Dics dics) {
		// later files override earlier ones word by word: user words, then compound nouns
		Map<String, String> entries = new LinkedHashMap<String, String>();
		for (String prefix : new String[] { "udic", "lcndic", "fcndic" }) {
			File file = newest(new File(home, "data"), prefix);
			if (file == null)
				continue;
			try {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					line = line.trim();
					if (line.length() > 0)
						entries.put(line.split("\\s+")[0], line);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		UserDictionary dic;
		try {
			dic = entries.isEmpty() ? null : UserDictionary.open(new StringReader(String.join("\n", entries.values())));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		synchronized (DICS) {
			dics.dic = dic;
			dics.version++;
		}
	}

	/**
	 * The most recently written file dir/prefix*.dcd (a versioned name like udic_2.dcd counts).
	 */
	private static File newest(File dir, String prefix) {
		File[] files = dir.listFiles((d, name) -> name.startsWith(prefix) && name.endsWith(".dcd")
				&& (name.length() == prefix.length() + 4 || !Character.isLetter(name.charAt(prefix.length()))));
		File best = null;
		if (files != null) {
			for (File f : files) {
				if (best == null || f.lastModified() > best.lastModified()
						|| (f.lastModified() == best.lastModified() && f.getName().compareTo(best.getName()) > 0))
					best = f;
			}
		}
		return best;
	}

	private static final class Dics {
		UserDictionary dic;
		int version;
	}
}
