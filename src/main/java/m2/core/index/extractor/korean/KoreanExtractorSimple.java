/*
 * Splits Korean text into index terms by walking the noun terms held in cb, emitting each term by
 * its tag, and handing each eoj span that produced no term to an inner extractor that cuts it into
 * runs by character type. nextCore first returns any pending bilingual output, then advances
 * through terms and spans together, marking a span in eojTag once it yields output. After the
 * terms run out, nextCore tries the current span, then checkAdditional, then the sub extractor
 * when the model is on. Terms tagged 4 are also flagged in unitNounTag, and nextRemnant later
 * joins each flagged term to the term before it. setInput must run before either method, because
 * it sizes unitNounTag to the new term count and rewinds the remnant cursor.
 */
package m2.core.index.extractor.korean;

import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

import m2.core.index.extractor.PositionalTermExtractor;

public final class KoreanExtractorSimple extends AbstractKoreanExtractor {
	/**
	 * One flag per term of the current input, set when nextCore emits a term tagged 4 and read by
	 * nextRemnant.
	 */
	protected boolean[] unitNounTag;
	/**
	 * Next term index that nextRemnant examines; only setInput resets it, so each remnant comes
	 * out once per input.
	 */
	protected int currentUnitNounPos;

	/**
	 * Create a div-extractor. Stemming and the trained model are not used by default.
	 */
	public KoreanExtractorSimple() {
		this(true,false,false);
	}

	/**
	 * Create a div-extractor. Continuous noun is used.
	 * 
	 * @param useStemming if this is true use stemming(porter-stemmer)
	 * @param useModel if this is true use trained model
	 */
	public KoreanExtractorSimple(boolean useStemming, boolean useModel) {
		this(true, useStemming, useModel);
	}
	
	/**
	 * Create a div-extractor.
	 * 
	 * @param useCompoundNoun if this is true use continuous noun
	 * @param useStemming if this is true use stemming(porter-stemmer)
	 * @param useModel if this is true use trained model
	 */
	public KoreanExtractorSimple(boolean useCompoundNoun, boolean useStemming, boolean useModel) {
		super(useCompoundNoun, useStemming, useModel);
	}

	
	public void setInput(char[] symbol, boolean mergeAdditional) throws NxException {
		super.setInput(symbol, mergeAdditional);
		// Reallocated for each input so that flags from an earlier text, with a different term
		// count, cannot carry over; it relies on super.setInput having already filled cb.
		unitNounTag=new boolean[cb.nTerm];
		currentUnitNounPos = 0;
	}


	protected boolean nextCore(CharVector result) throws NxException {
		// latest is cleared so that a false return leaves no stale source; each successful branch
		// sets it together with the offset/length pair for that source.
		latest = null;
		// Output still pending from a span handed over on an earlier call is delivered before any
		// new term is consumed.
		if (biExtractor.next(result)) {
			latest = Extractors.BILINGUAL;
			return true;
		}
		while(nounRemain>0){
			// While the current eoj span ends before the next term starts, move one span on. A span
			// that produced no term goes to the bilingual extractor before its successor's terms
			// are emitted.
			while (eojStart[currentEoj] + eojLength[currentEoj] < cb.termStart[nounCount]) {
				currentEoj += 1;
				if(eojTag[currentEoj - 1]==false){
					biExtractor.setInput(cb.input,
							biExtractorOffset = eojStart[currentEoj - 1], 
							biExtractorLength = eojLength[currentEoj - 1]);
					if (biExtractor.next(result)) {
						latest = Extractors.BILINGUAL;
						return true;
					}					
				}
			}
			
			// The term is consumed before its tag is tested. A term that matches no branch below
			// is dropped and the loop moves on; this covers tag 0 or 3, and a stemmed tag-2 term
			// that gives no output.
			nounRemain--;
			nounCount++;
			// With stemming on, a tag-2 term goes through subExtractor, and only a term that gives
			// output marks its span as used.
			if(cb.termTag[nounCount - 1]==2 && useStemming){
				subExtractor.setInput(cb.input, subExtractorOffset = cb.termStart[nounCount - 1],
						subExtractorLength = cb.termLength[nounCount - 1]);
				if(subExtractor.next(result)){
					eojTag[currentEoj] = true;
					// A positional sub extractor reports where its token sits, and that position
					// replaces the whole-term bounds just stored.
					if (subExtractor instanceof PositionalTermExtractor) {
						PositionalTermExtractor.Position position = ((PositionalTermExtractor) subExtractor)
								.getPosition();
						subExtractorOffset = position.offset;
						subExtractorLength = position.length;
					}
					latest = Extractors.SUBEXTRACTOR;
					return true;

				}
			} else if(cb.termTag[nounCount - 1]==4){
				result.init(cb.input,
						extractorOffset = cb.termStart[nounCount - 1],
						extractorLength = cb.termLength[nounCount - 1]);
				eojTag[currentEoj] = true;
				unitNounTag[nounCount-1]=true;
				latest = Extractors.EXTRACTOR;
				return true;
			}else if(cb.termTag[nounCount - 1]>0 && cb.termTag[nounCount - 1]!=3){
				result.init(cb.input,
						extractorOffset = cb.termStart[nounCount - 1],
						extractorLength = cb.termLength[nounCount - 1]);
				eojTag[currentEoj] = true;
				latest = Extractors.EXTRACTOR;
				return true;
			}
		}

		// After the last term, the span under the cursor still gets one bilingual pass if nothing
		// came from it. Marking it first keeps a later call from feeding it again.
		if (currentEoj < eojSize && eojTag[currentEoj]==false ) {
			biExtractor.setInput(cb.input, biExtractorOffset = eojStart[currentEoj],
					biExtractorLength = eojLength[currentEoj]);
			eojTag[currentEoj] = true;
			if (biExtractor.next(result)) {
				latest = Extractors.BILINGUAL;
				return true;
			}
		}
		
		if(checkAdditional(result))
			return true;

		if (this.useModel) {
			// No new setInput is made here, so subExtractor continues from the input it last
			// received.
			boolean found = subExtractor.next(result);
			if (found) {
				if (subExtractor instanceof PositionalTermExtractor) {
					PositionalTermExtractor.Position position = ((PositionalTermExtractor) subExtractor).getPosition();
					subExtractorOffset = position.offset;
					subExtractorLength = position.length;
				}
				latest = Extractors.SUBEXTRACTOR;
			}
			return found;
		}
		return false;
	}

	public boolean nextRemnant(CharVector result) throws NxException {
		while(currentUnitNounPos<cb.nTerm){
			// Position 0 is skipped even if flagged, because there is no earlier term to join it
			// to.
			if(unitNounTag[currentUnitNounPos] && currentUnitNounPos>0){
				// Example: a previous term of length 2 and a current term of length 1 give a
				// 3-char array. The first two chars come from termStart[p-1] and the last from
				// termStart[p], placed at offset 2; any characters between the two terms in the
				// input are left out.
				char[] additionalUnitCn=new char[cb.termLength[currentUnitNounPos-1]
				                                 +cb.termLength[currentUnitNounPos]];
				System.arraycopy(cb.input, cb.termStart[currentUnitNounPos-1],additionalUnitCn,
						0,cb.termLength[currentUnitNounPos-1]);
				System.arraycopy(cb.input, cb.termStart[currentUnitNounPos],additionalUnitCn,
						cb.termLength[currentUnitNounPos-1],cb.termLength[currentUnitNounPos]);
				result.init(additionalUnitCn,0,(additionalUnitCn.length));
				currentUnitNounPos++;
				return true;
			}
			currentUnitNounPos++;
		}
		return false;
	}
	
	/**
	 * Cuts a span into runs of a single character type and emits each run. Some types go through
	 * helper extractors, and their leftover output is drained first on the next call.
	 */
	class BilingualExtractor extends AbstractKoreanExtractor.AbstractBilingualExtractor {
		BilingualExtractor() {
			super();
		}

		public boolean next(CharVector result) throws NxException {
			// Pending tokens from the bigram, Porter stem and model extractors are returned first,
			// in that order, before scanning resumes at nowPos.
			if (bigramExtractor.next(result))
				return true;
			if (porterStemExtractor.next(result))
				return true;
			if (modelExtractor.next(result))
				return true;

			if (symbol == null || symbol.length == 0 || nowPos >= symbolEnd)
				return false;
			char ch = symbol[nowPos];
			int thisType;
			// type 2: hangul syllable, type 3: other non-ASCII
			if (ch < '\u0080') {
				thisType = C_TYPE[ch];
				// ASCII characters are rewritten in place in symbol through C_CHAR as they are
				// classified.
				symbol[nowPos] = C_CHAR[ch];
			} else if (ch >= '\uac00' && ch < '\ud7a4') {
				thisType = 2;
			} else {
				thisType = 3;
			}
			int lastType = thisType;
			int wordStart = nowPos;
			nowPos++;

			while (nowPos < symbolEnd) {
				ch = symbol[nowPos];
				if (ch < '\u0080') {
					thisType = C_TYPE[ch];
					symbol[nowPos] = C_CHAR[ch];
				} else if (ch >= '\uac00' && ch < '\ud7a4') {
					thisType = 2;
				} else {
					thisType = 3;
				}
				// A type change ends the run at nowPos. Type 2 is emitted whole, type 1 is stemmed
				// or emitted whole depending on useStemming, and every other type is passed to the
				// bigram extractor.
				if (lastType != thisType) {
					boolean r = true;
					if (lastType == 2) {
						result.init(symbol, wordStart, nowPos - wordStart);
					} else if (lastType == 1) {
						if (KoreanExtractorSimple.this.useStemming) {
							porterStemExtractor.setInput(symbol, wordStart, nowPos - wordStart);
							r = porterStemExtractor.next(result);
						} else {
							result.init(symbol, wordStart, nowPos - wordStart);
						}
					} else {
						bigramExtractor.setInput(symbol, wordStart, nowPos - wordStart);
						r = bigramExtractor.next(result);
					}
					// The character at nowPos starts the next run. On a successful return nowPos
					// stays on it, so the next call reclassifies it as that run's first character.
					wordStart = nowPos;
					lastType = thisType;
					if (r)
						return true;
					// When the helper gave nothing, scanning continues past the new run's first
					// character.
					nowPos++;
				} else {
					nowPos++;
				}
			}

			// The final run is flushed with the same per-type rules. nowPos now equals symbolEnd,
			// so later calls only drain the helpers.
			if (wordStart < nowPos) {
				if (lastType == 2) {
					result.init(symbol, wordStart, nowPos - wordStart);
					return true;
				} else if (lastType == 1) {
					if (KoreanExtractorSimple.this.useStemming) {
						porterStemExtractor.setInput(symbol, wordStart, nowPos - wordStart);
						return porterStemExtractor.next(result);
					} else {
						result.init(symbol, wordStart, nowPos - wordStart);
						return true;
					}
				} else {
					bigramExtractor.setInput(symbol, wordStart, nowPos - wordStart);
					return bigramExtractor.next(result);
				}
			}
			return false;
		}
	}
	


	// set bilingual extractor
	protected void initBilingualExtractor() {
		// Spans that nextCore hands to biExtractor therefore go through the character-type
		// splitting above.
		biExtractor = new BilingualExtractor();
	}

}
