/*
 * Runs a Chinese tagger over a char array and hands out its results one term at a time. Each
 * setInput call analyzes the text, takes the morpheme and idiom result sets and resets the
 * counters. next then walks the morpheme entries first and the idiom entries after, skipping
 * entries whose tag is not positive, until both counts reach zero. The additional and remnant
 * methods always return false, so idioms reach callers only through next.
 */
package m2.core.index.extractor.chinese;

import aiur.forge.util.M2SEnv;
import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

import com.diquest.chiana.dic.ChianaUserDic;
import com.diquest.chiana.tagger.ChianaResult;
import com.diquest.chiana.tagger.ChianaTagger;

import java.io.StringReader;

import m2.core.index.extractor.AdditionalResult;
import m2.core.index.extractor.TermExtractor;

public class ChineseExtractor implements TermExtractor {

	private ChianaTagger tagger;
	/**
	 * Resolved once when the class loads; the tagger and the user dictionary compiler both work
	 * under this directory.
	 */
	private static final String CHIANA_HOME = M2SEnv.getHome() + "/resources/chinese/data";

	// Term
	private int remain;
	/**
	 * remain and additionalRemain count the entries still to visit; termCnt and additionalTermCnt
	 * index the next entry in the morpheme and idiom arrays.
	 */
	private int additionalRemain;
	private int termCnt;
	private int additionalTermCnt;

	private boolean useStemming = true;
	private ChianaResult.MorphResult morphResult;
	private ChianaResult.IdiomResult idiomResult;

	public ChineseExtractor(boolean useStemming) {

		this.useStemming = useStemming;
		tagger = new ChianaTagger();
		tagger.init(CHIANA_HOME, 1);
	}

	public void setInput(char[] symbol) throws NxException {

		setInput(symbol, false);
	}

	public void setInput(char[] symbol, int start, int length) throws NxException {

		setInput(symbol, start, length, false);
	}

	public void setInput(char[] symbol, boolean mergeAdditional) throws NxException {

		tagger.analyze(symbol);

		morphResult = tagger.result.morphResult;
		idiomResult = tagger.result.idiomResult;

		remain = morphResult.wordNum;
		additionalRemain = idiomResult.wordNum;

		termCnt = 0;
		additionalTermCnt = 0;
	}

	public void setInput(char[] symbol, int start, int length, boolean mergeAdditional) throws NxException {

		// The slice is copied into a zero-based array, so positions reported by next are relative
		// to the slice, not to symbol.
		char[] input = new char[length];
		System.arraycopy(symbol, start, input, 0, length);

		tagger.analyze(input);

		morphResult = tagger.result.morphResult;
		idiomResult = tagger.result.idiomResult;

		remain = morphResult.wordNum;
		additionalRemain = idiomResult.wordNum;

		termCnt = 0;
		additionalTermCnt = 0;
	}

	public boolean next(CharVector result) throws NxException {

		if (remain > 0) {
			// Non-positive tags are skipped by recursing. For example, with tags [5, 0, 2] the
			// first call returns entry 0, the second skips entry 1 and returns entry 2, and the
			// third moves on to the idioms.
			if (morphResult.tag[termCnt] > 0) {
				result.init(tagger.result.input, morphResult.position[termCnt], morphResult.wordLength[termCnt]);
				termCnt++;
				remain--;
				return true;
			} else {
				termCnt++;
				remain--;
				return next(result);
			}
		} else if (additionalRemain > 0) {
			if (idiomResult.tag[additionalTermCnt] > 0) {
				result.init(tagger.result.input, idiomResult.position[additionalTermCnt], idiomResult.wordLength[additionalTermCnt]);
				additionalTermCnt++;
				additionalRemain--;
				return true;
			} else {
				additionalTermCnt++;
				additionalRemain--;
				return next(result);
			}
		}
		else {
			return false;
		}
	}

	public boolean nextAdditional(AdditionalResult result) throws NxException {

		return false;
	}

	public boolean nextRemnant(CharVector result) throws NxException {

		return false;
	}

	public boolean useAdditional() {

		return false;
	}

	public void close() {

		tagger.fine();
	}

	public void updateUserDic(String userDicStr) {

		StringReader stringReader = new StringReader(userDicStr);

		// Compiles the text into userword.dcd under the resource home, then asks the tagger to
		// reload its user dictionaries.
		ChianaUserDic.compileDic(stringReader, CHIANA_HOME + "/userword.dcd", CHIANA_HOME);

		tagger.reloadSysUserDics();
	}
}
