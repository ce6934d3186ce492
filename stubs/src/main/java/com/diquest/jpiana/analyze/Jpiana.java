/*
 * Stand-in for the Japanese morphological analyzer of com.diquest.jpiana (outside code that cannot
 * be had). The analysis is Lucene Kuromoji's (JapaneseTokenizer, search mode, compounds kept);
 * this class turns its tokens into Result's morphemes, sentences and compound nouns.
 */
package com.diquest.jpiana.analyze;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.ja.JapaneseTokenizer;
import org.apache.lucene.analysis.ja.dict.UserDictionary;
import org.apache.lucene.analysis.ja.tokenattributes.PartOfSpeechAttribute;
import org.apache.lucene.analysis.ja.tokenattributes.ReadingAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionLengthAttribute;

import com.diquest.jpiana.util.JapaneseUtil;

/**
 * Part of speech codes (posTag), from Kuromoji's IPADIC part of speech:
 * <pre>
 * 00 名詞-一般            01 名詞-固有名詞-一般      02 名詞-固有名詞-組織
 * 03 名詞-固有名詞-人名-姓 04 名詞-固有名詞-人名-名   05 名詞-固有名詞-人名-一般
 * 06 名詞-固有名詞-地域-一般 07 名詞-固有名詞-地域-国 08 名詞-副詞可能
 * 09 名詞-形容動詞語幹     0A 名詞-サ変接続          0B 名詞-ナイ形容詞語幹
 * 0C 名詞-引用文字列       0D 名詞-動詞非自立的      0E 名詞-数
 * 0F 名詞-接続詞的         10 名詞-特殊-助動詞語幹   11 名詞-代名詞-一般
 * 12 名詞-代名詞-縮約      14..1C 名詞-接尾-一般, 人名, 地域, サ変接続, 助動詞語幹, 形容動詞語幹,
 *                         副詞可能, 助数詞, 特殊    1D 名詞-非自立
 * 20..23 接頭詞-名詞接続, 数接続, 動詞接続, 形容詞接続
 * 24 動詞-自立  25 動詞-接尾  26 動詞-非自立  27 形容詞-自立  28 形容詞-接尾  29 形容詞-非自立
 * 2B 副詞  2C 連体詞  2D 接続詞
 * 2E..39 助詞-格助詞-一般, 格助詞-引用, 格助詞-連語, 接続助詞, 係助詞, 副助詞, 間投助詞, 並立助詞,
 *        終助詞, 副助詞／並立助詞／終助詞, 連体化, 副詞化 and 特殊
 * 3A 助動詞  3B 感動詞  3C 記号-一般  3D 記号-アルファベット (and any word of Latin letters only)
 * 3E 記号-句点  3F 記号-読点  40 記号-空白  41 記号-括弧開  42 記号-括弧閉  43 フィラー  44 その他-間投
 * 49 ('I') unknown word (not in the dictionary)
 * </pre>
 * A morpheme of punctuation characters only is 3C whatever Kuromoji calls it.
 * <p>
 * User dictionaries under home/data (shared by all analyzers on one home; a reload is seen by all):
 * userdic.dcd (dic.UserDic: Kuromoji's user dictionary format) and cndic.dcd (dic.CNDic: "compound
 * [part ...]" lines). A compound noun is reported when Kuromoji finds one, or when adjacent
 * morphemes make a listed compound; a listed compound with parts is also divided into them.
 */
public class Jpiana {

	private static final Map<String, Byte> TAGS = new HashMap<String, Byte>();
	private static final Map<String, Dics> DICS = new HashMap<String, Dics>();

	static {
		String[][] table = {
				{ "名詞-一般", "00" }, { "名詞-固有名詞-一般", "01" }, { "名詞-固有名詞-組織", "02" },
				{ "名詞-固有名詞-人名-姓", "03" }, { "名詞-固有名詞-人名-名", "04" }, { "名詞-固有名詞-人名-一般", "05" },
				{ "名詞-固有名詞-人名", "05" }, { "名詞-固有名詞-地域-一般", "06" }, { "名詞-固有名詞-地域", "06" },
				{ "名詞-固有名詞-地域-国", "07" }, { "名詞-固有名詞", "01" }, { "名詞-副詞可能", "08" },
				{ "名詞-形容動詞語幹", "09" }, { "名詞-サ変接続", "0A" }, { "名詞-ナイ形容詞語幹", "0B" },
				{ "名詞-引用文字列", "0C" }, { "名詞-動詞非自立的", "0D" }, { "名詞-数", "0E" }, { "名詞-接続詞的", "0F" },
				{ "名詞-特殊", "10" }, { "名詞-代名詞-一般", "11" }, { "名詞-代名詞", "11" }, { "名詞-代名詞-縮約", "12" },
				{ "名詞-接尾-一般", "14" }, { "名詞-接尾", "14" }, { "名詞-接尾-人名", "15" }, { "名詞-接尾-地域", "16" },
				{ "名詞-接尾-サ変接続", "17" }, { "名詞-接尾-助動詞語幹", "18" }, { "名詞-接尾-形容動詞語幹", "19" },
				{ "名詞-接尾-副詞可能", "1A" }, { "名詞-接尾-助数詞", "1B" }, { "名詞-接尾-特殊", "1C" },
				{ "名詞-非自立", "1D" }, { "名詞", "00" },
				{ "接頭詞-名詞接続", "20" }, { "接頭詞", "20" }, { "接頭詞-数接続", "21" }, { "接頭詞-動詞接続", "22" },
				{ "接頭詞-形容詞接続", "23" },
				{ "動詞-自立", "24" }, { "動詞", "24" }, { "動詞-接尾", "25" }, { "動詞-非自立", "26" },
				{ "形容詞-自立", "27" }, { "形容詞", "27" }, { "形容詞-接尾", "28" }, { "形容詞-非自立", "29" },
				{ "副詞", "2B" }, { "連体詞", "2C" }, { "接続詞", "2D" },
				{ "助詞-格助詞-一般", "2E" }, { "助詞-格助詞", "2E" }, { "助詞", "2E" }, { "助詞-格助詞-引用", "2F" },
				{ "助詞-格助詞-連語", "30" }, { "助詞-接続助詞", "31" }, { "助詞-係助詞", "32" }, { "助詞-副助詞", "33" },
				{ "助詞-間投助詞", "34" }, { "助詞-並立助詞", "35" }, { "助詞-終助詞", "36" },
				{ "助詞-副助詞／並立助詞／終助詞", "37" }, { "助詞-連体化", "38" }, { "助詞-副詞化", "39" },
				{ "助詞-特殊", "39" },
				{ "助動詞", "3A" }, { "感動詞", "3B" }, { "記号-一般", "3C" }, { "記号", "3C" },
				{ "記号-アルファベット", "3D" }, { "記号-句点", "3E" }, { "記号-読点", "3F" }, { "記号-空白", "40" },
				{ "記号-括弧開", "41" }, { "記号-括弧閉", "42" }, { "フィラー", "43" }, { "その他-間投", "44" },
				{ "その他", "44" } };
		for (String[] t : table)
			TAGS.put(t[0], (byte) Integer.parseInt(t[1], 16));
	}

	public static final byte TAG_NUMERAL = 0x0E;
	public static final byte TAG_SYMBOL = 0x3C;
	public static final byte TAG_ALPHABET = 0x3D;
	public static final byte TAG_PERIOD = 0x3E;
	public static final byte TAG_UNKNOWN = 'I';

	private Dics dics;
	private int dicVersion = -1;
	private JapaneseTokenizer tokenizer;

	public Jpiana() {
	}

	public void init(String home, int mode) {
		String key = new File(home).getAbsolutePath();
		synchronized (DICS) {
			dics = DICS.get(key);
			if (dics == null) {
				dics = new Dics(key);
				DICS.put(key, dics);
				load(dics);
			}
		}
	}

	/**
	 * Reads data/userdic.dcd (and data/cndic.dcd) again; false when they cannot be read, and the
	 * dictionaries in use stay.
	 */
	public boolean reloadSysUserDics() {
		return load(dics);
	}

	public boolean reloadCNDic() {
		return load(dics);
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

	public Result analyze(char[] input) {
		return analyze(new String(input));
	}

	/**
	 * Analysis of a document: the same as analyze.
	 */
	public Result analyzeDoc(String input) {
		return analyze(input);
	}

	public Result analyze(String text) {
		char[] in = text.toCharArray();
		List<int[]> terms = new ArrayList<int[]>(); // start, length, tag
		List<int[]> compounds = new ArrayList<int[]>(); // start, length
		Set<String> cnWords;
		int cnLongest;
		try {
			JapaneseTokenizer tk;
			synchronized (DICS) {
				if (tokenizer == null || dicVersion != dics.version) {
					fine();
					tokenizer = new JapaneseTokenizer(TokenStream.DEFAULT_TOKEN_ATTRIBUTE_FACTORY, dics.userDic, false,
							false, JapaneseTokenizer.Mode.SEARCH);
					dicVersion = dics.version;
				}
				tk = tokenizer;
				cnWords = dics.compounds;
				cnLongest = dics.longest;
			}
			OffsetAttribute offset = tk.addAttribute(OffsetAttribute.class);
			PositionLengthAttribute posLength = tk.addAttribute(PositionLengthAttribute.class);
			PartOfSpeechAttribute pos = tk.addAttribute(PartOfSpeechAttribute.class);
			ReadingAttribute reading = tk.addAttribute(ReadingAttribute.class);
			tk.setReader(new StringReader(text));
			tk.reset();
			while (tk.incrementToken()) {
				int s = offset.startOffset(), len = offset.endOffset() - s;
				if (posLength.getPositionLength() > 1)
					compounds.add(new int[] { s, len });
				else
					terms.add(new int[] { s, len, tag(pos.getPartOfSpeech(), reading.getReading(), in, s, len) });
			}
			tk.end();
			tk.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		Result r = new Result();
		r.input = in;
		r.nTerm = terms.size();
		r.termStart = new int[r.nTerm];
		r.termLength = new int[r.nTerm];
		r.posTag = new byte[r.nTerm];
		List<Integer> sentences = new ArrayList<Integer>();
		sentences.add(0);
		for (int i = 0; i < r.nTerm; i++) {
			r.termStart[i] = terms.get(i)[0];
			r.termLength[i] = terms.get(i)[1];
			r.posTag[i] = (byte) terms.get(i)[2];
			if (r.posTag[i] == TAG_PERIOD && i + 1 < r.nTerm)
				sentences.add(i + 1);
		}
		r.senStart = new int[sentences.size()];
		for (int i = 0; i < r.senStart.length; i++)
			r.senStart[i] = sentences.get(i);

		// compounds: Kuromoji's, then listed ones made by adjacent morphemes; by span, in text order
		Map<Long, int[]> cn = new LinkedHashMap<Long, int[]>(); // start, length, morph start, morph end
		for (int[] c : compounds) {
			int from = 0;
			while (from < r.nTerm && r.termStart[from] < c[0])
				from++;
			int to = from;
			while (to + 1 < r.nTerm && r.termStart[to + 1] < c[0] + c[1])
				to++;
			cn.put(((long) c[0] << 32) | c[1], new int[] { c[0], c[1], from, to });
		}
		for (int i = 0; i < r.nTerm; i++) {
			for (int j = i + 1; j < r.nTerm; j++) {
				int len = r.termStart[j] + r.termLength[j] - r.termStart[i];
				if (r.termStart[j - 1] + r.termLength[j - 1] != r.termStart[j] || len > cnLongest)
					break;
				if (cnWords.contains(new String(in, r.termStart[i], len)))
					cn.putIfAbsent(((long) r.termStart[i] << 32) | len, new int[] { r.termStart[i], len, i, j });
			}
		}
		List<int[]> cns = new ArrayList<int[]>(cn.values());
		cns.sort((a, b) -> a[0] != b[0] ? a[0] - b[0] : b[1] - a[1]);
		r.cnNum = cns.size();
		r.cnStart = new int[r.cnNum];
		r.cnLen = new int[r.cnNum];
		r.cnMorphStart = new int[r.cnNum];
		r.cnMorphEnd = new int[r.cnNum];
		for (int i = 0; i < r.cnNum; i++) {
			r.cnStart[i] = cns.get(i)[0];
			r.cnLen[i] = cns.get(i)[1];
			r.cnMorphStart[i] = cns.get(i)[2];
			r.cnMorphEnd[i] = cns.get(i)[3];
		}
		return r;
	}

	static byte tag(String pos, String reading, char[] in, int s, int len) {
		if (pos != null && pos.startsWith("記号"))
			return lookup(pos);
		boolean alpha = true, symbol = true;
		for (int i = s; i < s + len; i++) {
			alpha &= JapaneseUtil.isAlpha(in[i]);
			symbol &= !Character.isLetterOrDigit(in[i]);
		}
		if (alpha)
			return TAG_ALPHABET;
		if (symbol)
			return TAG_SYMBOL;
		if ("名詞-数".equals(pos))
			return TAG_NUMERAL;
		if (reading == null || pos == null)
			return TAG_UNKNOWN;
		return lookup(pos);
	}

	/**
	 * The code of the part of speech, or of its nearest listed parent ("名詞-非自立-一般" →
	 * "名詞-非自立"); unknown when none is listed.
	 */
	private static byte lookup(String pos) {
		for (String p = pos;; p = p.substring(0, p.lastIndexOf('-'))) {
			Byte b = TAGS.get(p);
			if (b != null)
				return b;
			if (p.indexOf('-') < 0)
				return TAG_UNKNOWN;
		}
	}

	private static boolean load(Dics d) {
		try {
			Map<String, String> entries = new LinkedHashMap<String, String>();
			File user = new File(d.home, "data/userdic.dcd");
			if (user.isFile()) {
				for (String line : Files.readAllLines(user.toPath(), StandardCharsets.UTF_8)) {
					if (line.trim().length() > 0 && !line.startsWith("#"))
						entries.put(line.substring(0, line.indexOf(',')), line);
				}
			}
			Set<String> compounds = new HashSet<String>();
			int longest = 0;
			File cn = new File(d.home, "data/cndic.dcd");
			if (cn.isFile()) {
				for (String line : Files.readAllLines(cn.toPath(), StandardCharsets.UTF_8)) {
					String[] f = line.trim().split("\\s+");
					if (f[0].length() == 0)
						continue;
					compounds.add(f[0]);
					longest = Math.max(longest, f[0].length());
					if (f.length > 1 && !entries.containsKey(f[0])) {
						String parts = String.join(" ", java.util.Arrays.copyOfRange(f, 1, f.length));
						entries.put(f[0], f[0] + "," + parts + "," + parts + ",名詞-一般");
					}
				}
			}
			UserDictionary userDic = entries.isEmpty() ? null
					: UserDictionary.open(new StringReader(String.join("\n", entries.values())));
			synchronized (DICS) {
				d.userDic = userDic;
				d.compounds = compounds;
				d.longest = longest;
				d.version++;
			}
			return true;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static final class Dics {
		final String home;
		UserDictionary userDic;
		Set<String> compounds = new HashSet<String>();
		int longest;
		int version;

		Dics(String home) {
			this.home = home;
		}
	}
}
