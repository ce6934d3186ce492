/*
 * Wraps an English part-of-speech tagger and a reused analysis buffer to turn a char array into
 * index terms. setInput fills the buffer, runs the tagger and resets the counters. next emits the
 * buffer's terms first and its additional terms after, skipping entries that fail the tag tests,
 * and returns false once both are used up. The additional and remnant methods always return false.
 */
package m2.core.index.extractor.english;

import aiur.forge.util.M2SEnv;
import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

import com.diquest.ejiana.dic.DQUniUserDic;
import com.diquest.ejiana.tagger.EJianaBuffer;
import com.diquest.ejiana.tagger.PosTagger;

import java.io.StringReader;

import m2.core.index.extractor.AdditionalResult;
import m2.core.index.extractor.TermExtractor;

public class EnglishExtractor implements TermExtractor {

	private PosTagger posTagger;
	private static final String EJIANA_HOME = M2SEnv.getHome() + "/resources/english";
	private EJianaBuffer ejb;

	// Term
	private int remain;
	private int additionalRemain;
	/**
	 * termCNT and additionalTermCNT index the next entry in the buffer's term and additional
	 * arrays; remain and additionalRemain count what is left.
	 */
	private int termCNT;
	private int additionalTermCNT;

	private boolean useStemming = true;

	public EnglishExtractor(boolean useStemming) {
		this.useStemming = useStemming;
		posTagger = new PosTagger();
		ejb = new EJianaBuffer();
		posTagger.init(EJIANA_HOME, 1);
	}

	public void setInput(char[] symbol, int start, int length) throws NxException {
		setInput(symbol, start, length, false);
	}

	public void setInput(char[] symbol) throws NxException {
		setInput(symbol, false);
	}

	public void setInput(char[] symbol, boolean mergeAdditional) throws NxException {

		ejb.init(symbol);
		posTagger.analyze(ejb);

		remain = ejb.nTerm;
		additionalRemain = ejb.nAdditional;

		termCNT = 0;
		additionalTermCNT = 0;
	}

	public void setInput(char[] symbol, int start, int length, boolean mergeAdditional) throws NxException {

		// Copying the slice makes the reported term positions relative to the slice rather than to
		// symbol.
		char[] input = new char[length];
		System.arraycopy(symbol, start, input, 0, length);

		ejb.init(input);
		posTagger.analyze(ejb);

		remain = ejb.nTerm;
		additionalRemain = ejb.nAdditional;

		termCNT = 0;
		additionalTermCNT = 0;
	}

	public boolean next(CharVector result) throws NxException {

		if (remain > 0) {
			// Only terms whose tag is below 50 are emitted; any other term is skipped by recursing
			// into next.
			if (ejb.termTag[termCNT] < 50) {
				if (useStemming) {
					// With stemming, a stem that starts with '=' is not used, and the surface form
					// is taken from analInput instead; otherwise the stem text is emitted. Without
					// stemming, the term comes from ejb.input.
					if (ejb.stem[ejb.stemStart[termCNT]] == '=') {
						result.init(ejb.analInput, ejb.termStart[termCNT], ejb.termLength[termCNT]);
					} else {
						result.init(ejb.stem, ejb.stemStart[termCNT], ejb.stemLength[termCNT]);
					}
				} else {
					result.init(ejb.input, ejb.termStart[termCNT], ejb.termLength[termCNT]);
				}
				termCNT++;
				remain--;
				return true;
			} else {
				termCNT++;
				remain--;
				return next(result);
			}
		} else if (additionalRemain > 0) {
			// Additional terms are reached only after every regular term is consumed, and only
			// those with tag 0 are emitted.
			if (ejb.additionalTag[additionalTermCNT] == 0) {
				result.init(ejb.additional, ejb.additionalStart[additionalTermCNT], ejb.additionalLength[additionalTermCNT]);
				additionalTermCNT++;
				additionalRemain--;
				return true;
			} else {
				additionalTermCNT++;
				additionalRemain--;
				return next(result);
			}
		}
		else {
			return false;
		}
	}

	public boolean nextRemnant(CharVector result) throws NxException {

		return false;
	}

	public void close() {

		posTagger.fine();
	}

	public boolean nextAdditional(AdditionalResult result) throws NxException {

		return false;
	}

	public boolean useAdditional() {

		return false;
	}

	public void updateUserDic(String userDicStr) {

		StringReader stringReader = new StringReader(userDicStr);
		// The compiled user dictionary goes to dic/udic.dcd under the resource home, and the
		// tagger reloads from that same path.
		DQUniUserDic.compileDic(stringReader, EJIANA_HOME + "/dic/udic.dcd", EJIANA_HOME);
		posTagger.reloadDic(EJIANA_HOME + "/dic/udic.dcd");
	}
}
