/*
 * Base for Korean term extraction: a morphological analyzer, an optional sub-extractor and a
 * subclass-supplied bilingual extractor feed one term stream plus a stream of additional terms.
 * setInput resets all state and analyzes the text. The subclass's nextCore then yields terms,
 * setting latest and an offset/length pair to name each term's source. The first next or
 * nextAdditional call drains nextCore into a queue and, unless additional terms are merged in
 * through checkAdditional, gives each additional term a bit set marking the queued terms inside
 * its span. BigramExtractor yields overlapping two-character grams from runs of one character
 * class.
 */
package m2.core.index.extractor.korean;

import aiur.forge.util.M2SEnv;
import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;
import aiur.nexus.setting.client.SettingManagerClient;

import com.diquest.jiana.hdic.DQUniCnDic;
import com.diquest.jiana.hdic.DQUniUserDic;
import com.diquest.jiana.morph.CottonBuffer;
import com.diquest.jiana.morph.JianaCotton;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedList;

import m2.core.index.extractor.AdditionalResult;
import m2.core.index.extractor.ModelNameExtractor;
import m2.core.index.extractor.PorterStemExtractor;
import m2.core.index.extractor.PositionalTermExtractor;
import m2.core.index.extractor.TermExtractor;

public abstract class AbstractKoreanExtractor implements TermExtractor {
	public static final byte CN_FLAG = 0x01;

	public static boolean DEBUG = false;

	protected static final String JIANA_HOME = M2SEnv.getHome() + "/resources/korean";

	protected static final int TYPE_ALPHA_NUM = 1;
	protected static final int TYPE_HANGUL = 2;
	protected static final int TYPE_OTHER = 3;

	/**
	 * ASCII-only lookup tables: C_TYPE gives the character class and C_CHAR the upper-case form.
	 * Code points of 128 and above are classified separately by BigramExtractor.
	 */
	protected static final int[] C_TYPE = new int[128];
	protected static final char[] C_CHAR = new char[128];

	/**
	 * extractor: 형태소 분석을 수행하고 명사와 복합명사를 추출
	 */
	protected JianaCotton extractor;
	protected CottonBuffer cb;
	/**
	 * nounRemain and additionalRemain count analysis entries not yet consumed, and nounCount and
	 * additionalCount index the next one; setInput resets all four.
	 */
	protected int nounRemain = 0;
	protected int nounCount = 0;
	protected int currentEoj = 0;
	protected int additionalRemain = 0;
	protected int additionalCount = 0;
	/**
	 * Word-span arrays taken from the analysis buffer. eojTag holds one flag per span and is all
	 * false after each setInput, and currentEoj starts at 0.
	 */
	protected int[] eojStart;
	protected int[] eojLength;
	protected boolean[] eojTag;
	protected int eojSize;

	protected AbstractBilingualExtractor biExtractor;
	protected TermExtractor subExtractor;

	protected boolean useStemming = true;
	protected boolean useModel = true;
	protected boolean mergeAdditional = false;

	protected LinkedList<CharVector> prefetchedTerms;
	protected LinkedList<AdditionalResult> prefetchedAdditional;
	public static enum Extractors {
		BILINGUAL, SUBEXTRACTOR, EXTRACTOR
	}
	/**
	 * Names the source of the term nextCore just returned, so that ensurePrefetched can record the
	 * matching offset and length. It is null after setInput, and ensurePrefetched throws
	 * IllegalArgumentException if a term arrives while it is still null.
	 */
	public Extractors latest;

	/**
	 * Span of the latest term from each source, in input coordinates, and -1 until set.
	 * checkAdditional fills the extractor pair, and setInput sets the sub-extractor pair to the
	 * whole input when useModel is on.
	 */
	protected int biExtractorOffset;
	protected int subExtractorOffset;
	protected int extractorOffset;
	protected int biExtractorLength;
	protected int subExtractorLength;
	protected int extractorLength;

	protected boolean prefetched;

	static {
		for (int i = 0; i < 128; i++) {
			char ch = (char) i;

			// Letters, digits and the symbols . @ # $ % share one class, so a string such as a.b@c
			// forms a single run in BigramExtractor.
			if (Character.isLetterOrDigit(ch)) {
				C_TYPE[i] = TYPE_ALPHA_NUM;
			} else if (ch == '.' || ch == '@' || ch == '#' || ch == '$' || ch == '%') {
				C_TYPE[i] = TYPE_ALPHA_NUM;
			} else {
				C_TYPE[i] = TYPE_OTHER;
			}

			C_CHAR[i] = Character.toUpperCase(ch);
		}
	}

	public AbstractKoreanExtractor(boolean useCompoundNoun, boolean useStemming, boolean useModel) {

		this.useStemming = useStemming;
		this.useModel = useModel;
		extractor = new JianaCotton();
		cb = new CottonBuffer();
		String jianaVersion = SettingManagerClient.getInstance().getNexusSetting().getBusinessSetting().getJianaVersion();
		// When the analyzer version setting is 1.5, 0x20 is added to the init flags; in either
		// case CN_FLAG is included only when useCompoundNoun is true.
		if (jianaVersion.equals("1.5")) {
			extractor.init(JIANA_HOME, useCompoundNoun ? (byte) (0x20 | CN_FLAG) : (byte) 0x20);
		} else {
			extractor.init(JIANA_HOME, useCompoundNoun ? CN_FLAG : (byte) 0x00);
		}

		// Stemming takes precedence: with both flags set the sub-extractor is the stemmer, and
		// with neither it stays null.
		if (useStemming) {
			subExtractor = new PorterStemExtractor();
		} else if (useModel) {
			subExtractor = new ModelNameExtractor();
		}

		prefetchedTerms = new LinkedList<CharVector>();
		prefetchedAdditional = new LinkedList<AdditionalResult>();

		// Must assign biExtractor, which setInput uses. Because it is called from the superclass
		// constructor, it runs before the subclass's own field initializers.
		initBilingualExtractor();
	}

	protected abstract void initBilingualExtractor();

	public final void close() {

		extractor.fine();
		cb = null;
	}

	public final void setInput(char[] symbol, int start, int length) throws NxException {

		setInput(symbol, start, length, false);
	}

	public final void setInput(char[] symbol) throws NxException {

		setInput(symbol, false);
	}

	public final void setInput(char[] symbol, int start, int length, boolean mergeAdditional) throws NxException {

		// The slice is copied so the analyzer and sub-extractor see a zero-based array; all
		// recorded offsets are relative to it.
		char[] newSymbol = new char[length];
		System.arraycopy(symbol, start, newSymbol, 0, length);
		setInput(newSymbol, mergeAdditional);
	}

	public final boolean useAdditional() {

		// Additional terms come through nextAdditional only when they are not merged into next.
		return !mergeAdditional;
	}
	
	public final void updateUserDic(String userDicStr) {
		
		StringReader stringReader = new StringReader(userDicStr);
		DQUniUserDic.compileDic(stringReader, JIANA_HOME + "/data/udic.dcd", JIANA_HOME);
		extractor.reloadSysUserDics();
	}
	
	public final void updateUserDic(String userDicStr, String versionPostfix) {

		String USERDIC = "udic" + versionPostfix + ".dcd";
		
		StringReader stringReader = new StringReader(userDicStr);
		DQUniUserDic.compileDic(stringReader, JIANA_HOME + "/data/" + USERDIC, JIANA_HOME);
		extractor.reloadSysUserDics();
	}
	
	public final void updateUserCnDic(String userCnDicStr) throws IOException {
		
		new DQUniCnDic();
		
		StringReader stringReader = new StringReader(userCnDicStr);
		// The text compiles into two files under data, fcndic.dcd and lcndic.dcd, and then the
		// analyzer reloads its Cn dictionaries.
		DQUniCnDic.compileDic(stringReader, JIANA_HOME + "/data/fcndic.dcd", JIANA_HOME + "/data/lcndic.dcd", JIANA_HOME);
		extractor.reloadCnDics();
	}
	
	public final void updateUserCnDic(String userCnDicStr, String versionPostfix) throws IOException {

		final String FCNDIC = "fcndic" + versionPostfix + ".dcd";
		final String LCNDIC = "lcndic" + versionPostfix + ".dcd";

		StringReader stringReader = new StringReader(userCnDicStr);
		DQUniCnDic.compileDic(stringReader, JIANA_HOME + "/data/" + FCNDIC, JIANA_HOME + "/data/" + LCNDIC, JIANA_HOME);
		extractor.reloadCnDics();
	}
	
	public void setInput(char[] symbol, boolean mergeAdditional) throws NxException {

		// Clearing the prefetch state comes first; otherwise next would replay the queued terms of
		// the previous input.
		prefetched = false;
		prefetchedTerms.clear();
		prefetchedAdditional.clear();

		latest = null;

		biExtractorOffset = -1;
		biExtractorLength = -1;
		subExtractorOffset = -1;
		subExtractorLength = -1;
		extractorOffset = -1;
		extractorLength = -1;

		biExtractor.init();
		cb.init(symbol);

		extractor.analyze(cb);
		nounRemain = cb.nTerm;
		additionalRemain = cb.nAdditional;
		nounCount = 0;
		additionalCount = 0;

		eojStart = cb.eojStart;
		eojLength = cb.eojLength;
		eojSize = cb.nEoj;
		assert (eojStart.length == eojLength.length);

		eojTag = new boolean[eojSize];
		currentEoj = 0;

		this.mergeAdditional = mergeAdditional;
		// Only with useModel is the sub-extractor fed the whole input, and its span is recorded as
		// the full input length.
		if (useModel) {
			subExtractor.setInput(symbol);
			subExtractorOffset = 0;
			subExtractorLength = symbol.length;
		}
	}

	/**
	 * Yields one term into result per call and returns false when done. Each true return must set
	 * latest and the matching offset and length fields, because ensurePrefetched records them.
	 */
	protected abstract boolean nextCore(CharVector result) throws NxException;

	public final boolean next(CharVector result) throws NxException {

		ensurePrefetched();

		if (!prefetchedTerms.isEmpty()) {
			CharVector popped = prefetchedTerms.removeFirst();
			result.init(popped.vector, popped.start, popped.length);
			return true;
		}
		else {
			return false;
		}
	}

	public final boolean nextAdditional(AdditionalResult result) throws NxException {

		ensurePrefetched();

		if (!prefetchedAdditional.isEmpty()) {
			result.copyOf(prefetchedAdditional.removeFirst());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Drains nextCore once. Entry i of information matches entry i of prefetchedTerms, so constitution bit
	 * i marks term i.
	 */
	private final void ensurePrefetched() throws NxException {

		// Runs once per input: every nextCore term is queued together with its span, and then the
		// additional terms are built against those spans.
		if (!prefetched) {
			CharVector result = new CharVector();
			LinkedList<PositionalTermExtractor.Position> information = new LinkedList<PositionalTermExtractor.Position>();

			while (nextCore(result)) {
				prefetchedTerms.add(result);

				if (latest == Extractors.BILINGUAL) {
					information.add(new PositionalTermExtractor.Position(biExtractorOffset, biExtractorLength));
				} else if (latest == Extractors.SUBEXTRACTOR) {
					information.add(new PositionalTermExtractor.Position(subExtractorOffset, subExtractorLength));
				} else if (latest == Extractors.EXTRACTOR) {
					information.add(new PositionalTermExtractor.Position(extractorOffset, extractorLength));
				} else {
					throw new IllegalArgumentException();
				}

				// A new vector is needed because prefetchedTerms keeps a reference to the previous one.
				result = new CharVector();
			}

			CharVector dummy = new CharVector();
			while (!mergeAdditional && additionalRemain > 0) {
				// The span runs from the start of the first covered morpheme to the end of the
				// last one. For example, termStart 4 for the first and termStart 8 with termLength
				// 2 for the last give start 4 and length 8 + 2 - 4 = 6.
				int start = cb.termStart[cb.additionalMFrom[additionalCount]];
				int length = cb.termStart[cb.additionalMTo[additionalCount]] + cb.termLength[cb.additionalMTo[additionalCount]] - start;

				dummy.init(cb.additional, cb.additionalStart[additionalCount], cb.additionalLength[additionalCount]);
				AdditionalResult additionalResult = new AdditionalResult(CharVector.valueOf(dummy.toCharArray()));
				Iterator<PositionalTermExtractor.Position> infoIterator = information.iterator();
				int index = 0;
				// mark the terms that lie inside the span of this additional term
				while (infoIterator.hasNext()) {
					PositionalTermExtractor.Position next = infoIterator.next();
					// A term counts only if it lies wholly inside the span. With start 4 and
					// length 6, terms at (4,2) and (6,3) are marked, but (10,1) is not, because 11
					// exceeds 10.
					if (start <= next.offset && next.offset + next.length <= start + length) {
						additionalResult.constitution.set(index);
					}
					index++;
				}
				prefetchedAdditional.add(additionalResult);

				additionalRemain--;
				additionalCount++;
			}

			information.clear();
			information = null;

			prefetched = true;
		}
	}

	/**
	 * When merging and an additional entry is left, emits that entry as the next term, records its
	 * morpheme span and sets latest to EXTRACTOR. Otherwise it returns false, leaving the caller
	 * to try another source.
	 */
	protected final boolean checkAdditional(CharVector result) {

		if (mergeAdditional && additionalRemain > 0) {
			extractorOffset = cb.termStart[cb.additionalMFrom[additionalCount]];
			extractorLength = cb.termStart[cb.additionalMTo[additionalCount]] + cb.termLength[cb.additionalMTo[additionalCount]] - extractorOffset;

			// The term gets its own array rather than a view into cb.additional.
			char[] copied = new char[cb.additionalLength[additionalCount]];
			System.arraycopy(cb.additional, cb.additionalStart[additionalCount], copied, 0, copied.length);

			result.init(copied, 0, copied.length);
			additionalRemain--;
			additionalCount++;
			latest = Extractors.EXTRACTOR;

			return true;
		}

		return false;
	}

	/**
	 * A non-static inner class, so every instance needs an enclosing extractor; it holds a bigram,
	 * a stemmer and a model-name extractor for subclasses to use.
	 */
	public abstract class AbstractBilingualExtractor implements TermExtractor {

		protected BigramExtractor bigramExtractor;
		protected PorterStemExtractor porterStemExtractor;
		protected ModelNameExtractor modelExtractor;

		public AbstractBilingualExtractor() {
			bigramExtractor = new BigramExtractor();
			porterStemExtractor = new PorterStemExtractor();
			modelExtractor = new ModelNameExtractor();
		}

		protected char[] symbol = null;
		protected int symbolEnd = 0;
		protected int nowPos = 0;

		public void init() {

			symbol = null;
			symbolEnd = 0;
			nowPos = 0;
		}

		public void setInput(char[] symbol, int start, int length) throws NxException {
			setInput(symbol, start, length, false);
		}

		public void setInput(char[] symbol) throws NxException {
			setInput(symbol, false);
		}

		public void setInput(char[] symbol, boolean mergeAdditional) {

			setInput(symbol, 0, symbol.length, mergeAdditional);
		}

		public void setInput(char[] symbol, int start, int length, boolean mergeAdditional) {

			this.symbol = symbol;
			nowPos = start;
			symbolEnd = start + length;
		}

		public boolean nextRemnant(CharVector result) throws NxException {

			return false;
		}

		public void close() {

		}

		public boolean nextAdditional(AdditionalResult result) throws NxException {

			return false;
		}

		public boolean useAdditional() {

			return false;
		}
	}
	
	// 바이그램 추출기
	public final class BigramExtractor implements TermExtractor {

		protected char[] symbol;
		protected int symbolEnd;
		protected int nowPos;
		protected boolean wordFound;
		protected int wordStart;
		protected int wordEnd;

		public void setInput(char[] symbol, int start, int length) throws NxException {
			setInput(symbol, start, length, false);
		}

		public void setInput(char[] symbol) throws NxException {
			setInput(symbol, false);
		}

		public void setInput(char[] symbol, boolean mergeAdditional) {
			setInput(symbol, 0, symbol.length, mergeAdditional);
		}

		public void setInput(char[] symbol, int start, int length, boolean mergeAdditional) {

			this.symbol = symbol;
			nowPos = start;
			symbolEnd = start + length;
			wordFound = false;
		}

		/**
		 * Emits the next gram of the current run. A run of two or fewer characters is emitted
		 * whole and closes; a longer run yields its first two characters and moves one forward, so
		 * a run of n characters, where n is at least 2, gives n - 1 overlapping grams.
		 */
		protected boolean extractNGram(CharVector result) {

			if (wordEnd - wordStart <= 2) {
				result.init(symbol, wordStart, wordEnd - wordStart);
				wordFound = false;
				return true;
			} else {
				result.init(symbol, wordStart, 2);
				wordStart += 1;
				return true;
			}
		}

		public boolean next(CharVector result) {

			if (wordFound) {

				extractNGram(result);
				return true;
			}

			if (nowPos >= symbolEnd)
				return false;

			char ch = symbol[nowPos];
			int thisType;
			// ASCII characters are classified by table and upper-cased in place, which changes the
			// caller's array. 0xAC00 to 0xD7A3 is the Hangul syllable block, and everything else
			// is TYPE_OTHER.
			if (ch < 128) {
				thisType = C_TYPE[ch];
				symbol[nowPos] = C_CHAR[ch];
			} else {
				if (ch >= 0xAC00 && ch < 0xD7A4)
					thisType = TYPE_HANGUL;
				else
					thisType = TYPE_OTHER;
			}

			int lastType = thisType;
			int wordStart = nowPos;

			nowPos++;
			while (nowPos < symbolEnd) {
				char ch1 = symbol[nowPos];
				if (ch1 < 128) {
					thisType = C_TYPE[ch1];
					symbol[nowPos] = C_CHAR[ch1];
				} else if (ch1 >= 0xAC00 && ch1 < 0xD7A4) {
					thisType = TYPE_HANGUL;
				} else {
					thisType = TYPE_OTHER;
				}
				// At a class change the run [wordStart, nowPos) is complete and its first gram is
				// returned. nowPos stays on the boundary character, so the next scan starts there.
				if (lastType != thisType) {
					this.wordStart = wordStart;
					this.wordEnd = nowPos;
					wordFound = true;
					extractNGram(result);

					wordStart = nowPos;
					lastType = thisType;
					return true;
				}
				nowPos++;
			}

			// The input ended inside a run, so the tail run is emitted the same way. For example,
			// 'ab가나다' gives AB, then 가나, then 나다 from the open run, then false. Runs of
			// TYPE_OTHER, such as spaces, are emitted as grams too.
			if (wordStart < nowPos) {

				this.wordStart = wordStart;
				this.wordEnd = nowPos;
				wordFound = true;
				extractNGram(result);
				return true;
			}

			return false;
		}

		public boolean nextRemnant(CharVector result) throws NxException {

			return false;
		}

		public void close() {

		}

		public boolean nextAdditional(AdditionalResult result) throws NxException {

			return false;
		}

		public boolean useAdditional() {

			return false;
		}
	}
}
