/*
 * Extracts index terms from Korean text. It emits pending bilingual output first, then analysed
 * terms walked alongside the eojeol arrays. It then runs a bilingual pass over eojeols that
 * produced nothing, and finally returns additional results and remaining model output. Only terms
 * tagged 1 or 2 are emitted, nextRemnant never returns a span, and the inner BilingualExtractor
 * drops runs of Hangul syllables, keeping the other runs.
 */
package m2.core.index.extractor.korean;

import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

import m2.core.index.extractor.PositionalTermExtractor;

/**
 * Extracting keywords using components of Korean word and bigram model.
 */

public final class KoreanExtractorNoun extends AbstractKoreanExtractor {
	
	
	public KoreanExtractorNoun() {
		this(true, false, false);
	}
	
	public KoreanExtractorNoun(boolean useStemming, boolean useModel) {
		this(true, useStemming, useModel);
	}


	public KoreanExtractorNoun(boolean useCompoundNoun, boolean useStemming, boolean useModel) {
		super(useCompoundNoun, useStemming, useModel);
	}
	
	
	@Override
	public void setInput(char[] symbol, boolean mergeAdditional) throws NxException {
	    // Adds nothing to the base setInput; no remnant spans are prepared.
	    super.setInput(symbol, mergeAdditional);
        
	}	
	
	@Override
	protected boolean nextCore(CharVector result) throws NxException {
		latest = null;
		
		if (biExtractor.next(result)) {
			latest = Extractors.BILINGUAL;
			return true;
		}
		
		for (; nounRemain > 0;) {
            // Skips eojeols ending before the next term starts, and scans each untagged one whole
            // through biExtractor so text outside terms still yields results.
            while (eojStart[currentEoj] + eojLength[currentEoj] < cb.termStart[nounCount]) {
                currentEoj++;

                if (!eojTag[currentEoj - 1]) {
                    biExtractor.setInput(cb.input, biExtractorOffset = eojStart[currentEoj - 1],
                        biExtractorLength = eojLength[currentEoj - 1]);
                    if (biExtractor.next(result)) {
                        latest = Extractors.BILINGUAL;
                        return true;
                    }
                }
            }
			
			// The term counts as consumed before it is tested, so a term that yields nothing is
			// not revisited.
			nounRemain--;
			nounCount++;
            
            // With stemming on, tag-2 terms are emitted only through subExtractor, and a miss
            // moves on to the next term.
            if (cb.termTag[nounCount - 1] == 2 && useStemming) {
				subExtractor.setInput(cb.input, subExtractorOffset = cb.termStart[nounCount - 1], subExtractorLength = cb.termLength[nounCount - 1]);
                if (subExtractor.next(result)) {
                    // Marks the eojeol as having produced output so the pass after the loop leaves
                    // it alone.
                    eojTag[currentEoj] = eojTag[currentEoj] || true;
                    if (subExtractor instanceof PositionalTermExtractor) {
                        PositionalTermExtractor.Position position = ((PositionalTermExtractor)subExtractor).getPosition();
                        subExtractorOffset = position.offset;
                        subExtractorLength = position.length;
                    }
                    latest = Extractors.SUBEXTRACTOR;
                    return true;
                } 
			} else if (cb.termTag[nounCount - 1] == 1 || cb.termTag[nounCount - 1] == 2) {
				// Only tag 1, and tag 2 without stemming, are emitted raw; every other tag is
				// dropped.
				result.init(cb.input, extractorOffset = cb.termStart[nounCount - 1], extractorLength = cb.termLength[nounCount - 1]);
                eojTag[currentEoj] = eojTag[currentEoj] || true;
				latest = Extractors.EXTRACTOR;
				return true;
			} 
		}

        // Once terms run out, each remaining untagged eojeol gets one bilingual scan, tagged
        // before scanning so a later call does not repeat it.
        for (int i = currentEoj; i < eojSize; i++) {
            if (!eojTag[i]) {
                biExtractor.setInput(cb.input, biExtractorOffset = eojStart[i],
                                    biExtractorLength = eojLength[i]);
                eojTag[i] = true;
                if (biExtractor.next(result)) {
                    latest = Extractors.BILINGUAL;
                    return true;
                }
            }
        }
		
		if (checkAdditional(result)) 
			return true;

		// subExtractor continues from the span it last received; no new input is set here.
		if (useModel) {
			boolean found = subExtractor.next(result);
            if (found) {
                if (subExtractor instanceof PositionalTermExtractor) {
                    PositionalTermExtractor.Position position = ((PositionalTermExtractor)subExtractor).getPosition();
                    subExtractorOffset = position.offset;
                    subExtractorLength = position.length;
                }
                latest = Extractors.SUBEXTRACTOR;
            }
            return found;
		}
		
		return false;
	}
	
	/**
	 * Always false, because this extractor keeps no remnant spans.
	 */
	public boolean nextRemnant(CharVector result) throws NxException {
	    
        return false;
    }
	
	class BilingualExtractor extends AbstractBilingualExtractor {
		BilingualExtractor() {
			super();
		}
		
		/**
		 * Get next word from input. Runs of Hangul syllables are skipped, other non-ASCII
		 * symbols (e.g. Chinese, Japanese) are processed using bigram model, alphabet or
		 * number runs are extracted sequentially.
		 * @return true if there are more result remained or return false.
		 */
		public boolean next(CharVector result) throws NxException {
			// Output pending from earlier runs is drained before scanning further.
			if (bigramExtractor.next(result))
				return true;
			
			if (porterStemExtractor.next(result))
				return true;

			if (modelExtractor.next(result))
				return true;
			
			if (symbol == null || symbol.length == 0)
				return false;
	        if (this.nowPos >= symbolEnd)
	            return false;
			
			char ch;

			int lastType, thisType;
			boolean returns = true;
			ch = symbol[nowPos];
			// ASCII is typed by C_TYPE and rewritten in place through C_CHAR; Hangul syllables are
			// type 2 and all else type 3.
			if (ch < 0x80) {
				thisType = C_TYPE[ch];
				symbol[nowPos] = C_CHAR[ch];
			} else if (ch >= '\uAC00' && ch < '\uD7A4'){
				thisType = 2;//TERM_TYPE_HANGUL;
			} else {
				thisType = 3;//TERM_TYPE_ANY;
			}
			lastType = thisType;
	        int wordStart = nowPos;
	        nowPos++;

			for (; nowPos < symbolEnd; ) {
				ch = symbol[nowPos];
				if (ch < 0x80) {
					thisType = C_TYPE[ch];
					symbol[nowPos] = C_CHAR[ch];
				} else if (ch >= '\uAC00' && ch < '\uD7A4'){
					thisType = 2;//TERM_TYPE_HANGUL;
				} else {
					thisType = 3;//TERM_TYPE_ANY;
				}
				if (lastType != thisType) {
					// A finished Hangul run is dropped by recursing from nowPos, the start of the
					// next run. Example: for 가나漢字 the run (0,2) is skipped, and the same call
					// scans 漢字 and hands it to bigramExtractor.
					if (lastType == 2) {//TERM_TYPE_HANGUL) {
						return next(result);
					} else if (lastType == 1) {
						if (KoreanExtractorNoun.this.useStemming) {
							porterStemExtractor.setInput(symbol, wordStart, nowPos - wordStart);
							returns = porterStemExtractor.next(result);
						} else if (KoreanExtractorNoun.this.useModel) {
							modelExtractor.setInput(symbol, wordStart, nowPos - wordStart);
							returns = modelExtractor.next(result);
						} else {
							result.init(symbol, wordStart, nowPos - wordStart );
						}
					} else {
						bigramExtractor.setInput(symbol, wordStart, nowPos - wordStart);
						returns = bigramExtractor.next(result);
					}

					wordStart = nowPos;
					lastType = thisType;

					// An extractor that yielded nothing sends the scan on to the next run.
					return returns || next(result);
				}
				nowPos++;
			}
			// At end of input the last run's result is returned directly. A trailing Hangul run
			// recurses with nowPos at symbolEnd, which returns false once the sub-extractors are
			// empty.
			if (wordStart < nowPos) {
				if (lastType == 2) {//TERM_TYPE_HANGUL) {
					return next(result);
				} else if (lastType == 1) {
					if (KoreanExtractorNoun.this.useStemming) {
						porterStemExtractor.setInput(symbol, wordStart, nowPos - wordStart);
						return porterStemExtractor.next(result);
					} else if (KoreanExtractorNoun.this.useModel) {
						modelExtractor.setInput(symbol, wordStart, nowPos - wordStart);
						return modelExtractor.next(result);
					} else {
						result.init(symbol, wordStart, nowPos - wordStart );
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

	@Override
	protected void initBilingualExtractor() {
		// Supplies the Hangul-skipping scanner as biExtractor for nextCore.
		biExtractor = new BilingualExtractor();
	}
}
