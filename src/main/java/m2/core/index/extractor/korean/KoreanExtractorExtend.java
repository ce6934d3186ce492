/*
 * Extracts index terms from Korean text, with nextCore deciding the order. It first drains pending
 * bilingual output, then takes terms from the shared analysis buffer cb, walking the eojeol arrays
 * in step. After that, each eojeol that produced nothing gets a bilingual pass, then come
 * additional results and finally leftover model output. The offset and length of each span
 * nextCore emits itself go into fields, and latest names which extractor produced it. The inner
 * BilingualExtractor splits a span into script runs, and RemnantExtractor, filled by setInput from
 * the same term positions, serves adjacent-term spans through nextRemnant.
 */
package m2.core.index.extractor.korean;

import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

import m2.core.index.extractor.AdditionalResult;
import m2.core.index.extractor.PositionalTermExtractor;
import m2.core.index.extractor.TermExtractor;

/**
 * Extracting keywords using components of Korean word and bigram model.
 */

public final class KoreanExtractorExtend extends AbstractKoreanExtractor {	
    /**
     * Holds the adjacent-term spans for the current input; setInput rebuilds it only when the
     * analysis found at least one term.
     */
    protected RemnantExtractor remnantExtractor = new RemnantExtractor();
	
	public KoreanExtractorExtend() {
		this(true, false, false);
	}
	
	public KoreanExtractorExtend(boolean useStemming, boolean useModel) {
		this(true, useStemming, useModel);
	}


	public KoreanExtractorExtend(boolean useCompoundNoun, boolean useStemming, boolean useModel) {
		super(useCompoundNoun, useStemming, useModel);
	}
	
    @Override
    public void setInput(char[] symbol, boolean mergeAdditional) throws NxException {
        super.setInput(symbol, mergeAdditional);
        // The remnant setInput must come first: it zeroes remnantSize, which setCbInfo then counts
        // up from, so reversing the calls would add the new count to the old one.
        if (cb.nTerm > 0) {
            remnantExtractor.setInput(symbol);
            remnantExtractor.setCbInfo(eojStart, eojLength, eojSize, cb.termStart, cb.termLength, cb.nTerm);
        }
    }	
	
	@Override
	protected boolean nextCore(CharVector result) throws NxException {
		// latest stays null unless a branch below returns true, so a false result leaves no source
		// recorded.
		latest = null;
		
		// Results still pending from a span handed to biExtractor on an earlier call are drained
		// before any new term is taken.
		if (biExtractor.next(result)) {
			latest = Extractors.BILINGUAL;
			return true;
		}
		
		for (; nounRemain > 0;) {
            // Eojeols that end before the next term starts are passed over, and any that emitted
            // nothing get their whole text sent through biExtractor. Example: with eojeols (0,3)
            // and (4,5) and the next term at 4, 0+3 < 4, so currentEoj moves to 1 and eojeol 0 is
            // scanned if untagged.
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
			
			// The term is consumed before it is examined, so a term that yields nothing is not
			// retried on the next call.
			nounRemain--;
			nounCount++;
            
            // With stemming on, tag-2 terms go through subExtractor, and if it yields nothing the
            // loop moves to the next term instead of emitting the raw span. Without stemming, tag
            // 2 falls to the next branch and is emitted whole.
            if (cb.termTag[nounCount - 1] == 2 && useStemming) {
				subExtractor.setInput(cb.input, subExtractorOffset = cb.termStart[nounCount - 1], subExtractorLength = cb.termLength[nounCount - 1]);
                if (subExtractor.next(result)) {
                    // Marks the eojeol as productive so the bilingual pass after the loop skips
                    // it.
                    eojTag[currentEoj] = eojTag[currentEoj] || true;
                    latest = Extractors.SUBEXTRACTOR;
                    // A positional extractor may return only part of the span, so the recorded
                    // offset and length are replaced by the position it reports.
                    if (subExtractor instanceof PositionalTermExtractor) {
                        PositionalTermExtractor.Position position = ((PositionalTermExtractor)subExtractor).getPosition();
                        subExtractorOffset = position.offset;
                        subExtractorLength = position.length;
                    }
                    return true;
                } 
			} else if (cb.termTag[nounCount - 1] > 0 && cb.termTag[nounCount - 1] != 3) {
				// Any other positive tag except 3 is emitted as the raw term span; terms tagged 3
				// or 0 are dropped.
				result.init(cb.input, extractorOffset = cb.termStart[nounCount - 1], extractorLength = cb.termLength[nounCount - 1]);
                eojTag[currentEoj] = eojTag[currentEoj] || true;
				latest = Extractors.EXTRACTOR;
				return true;
			}
		}

        // After the last term, each remaining eojeol gets one bilingual pass if nothing came from it.
        // The tag is set first so that a later call does not restart it.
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
		
		// Additional results are checked only once all terms and eojeols are exhausted.
		if (checkAdditional(result)) 
			return true;

        
		// subExtractor is asked for more without new input, so it continues from whatever span it
		// last received.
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
	 * Serves the spans prepared by the last setInput, one per call, apart from the nextCore
	 * sequence.
	 */
	public boolean nextRemnant(CharVector result) throws NxException {
	    
        return remnantExtractor.next(result);
    }
	
    /**
     * Precomputes spans from term positions once and then returns them in order.
     */
    class RemnantExtractor implements TermExtractor {
        protected char symbol[] = null;
        protected int remnantStart[];
        protected int remnantLength[];
        protected int remnantSize = 0;
        protected int remnantCnt = 0;
        public RemnantExtractor() {
        }

        /*
         * Collects every pair of adjacent terms within an eojeol, plus the whole
         * eojeol when it holds more than one such pair.
         */
        public void setCbInfo(int[] eojStart, int[] eojLength, int eojSize, int[] termStart, int[] termLength, int termSize) {
            // The same walk runs twice: the first pass adds to remnantSize to size the arrays, and
            // the second fills them in the same order, which the assert checks when assertions are
            // on. Example: eojeol (0,6) whose terms (0,2),(2,2),(4,2) are the last ones gives
            // (0,4) and (2,4), and since it has two pairs, also (0,6).
            remnantCnt = 0;
            int curTerm = 0;
            for (int i = 0; i < eojSize; i++) {
                int cptSize = 0;
                int curEojRamnant = 0;
                // curTerm carries across eojeols, so each term is visited once, taking those that
                // start before the eojeol's end.
                for (; curTerm < termSize && termStart[curTerm] < eojStart[i] + eojLength[i]; curTerm++) {
                    // A pair is recorded when a term ends exactly where the next one starts; the
                    // last term has no successor to pair with.
                    if (curTerm < termSize -1 && termStart[curTerm] + termLength[curTerm] == termStart[curTerm+ 1]) {
                        remnantSize++;
                        curEojRamnant++;
                    }
                    cptSize++;
                }
                if (curEojRamnant > 1)
                    remnantSize++;
            }
            
            remnantStart = new int[remnantSize];
            remnantLength = new int[remnantSize];
            curTerm = 0;
            int remantCount = 0;
            for (int i = 0; i < eojSize; i++) {
                int cptSize = 0;
                int curEojRamnant = 0;
                for (; curTerm < termSize && termStart[curTerm] < eojStart[i] + eojLength[i]; curTerm++) {
                    if (curTerm < termSize -1 && termStart[curTerm] + termLength[curTerm] == termStart[curTerm+ 1]) {
                        remnantStart[remantCount] = termStart[curTerm];
                        remnantLength[remantCount++] = termLength[curTerm] + termLength[curTerm+1];
                        curEojRamnant++;
                    }
                    cptSize++;
                }
                if (curEojRamnant > 1) {
                    remnantStart[remantCount] = eojStart[i];
                    remnantLength[remantCount++] = eojLength[i];
                }
            }
            assert remantCount == remnantSize;
        }        
        
        public void setInput(char[] symbol, int start, int length) throws NxException {
            setInput(symbol, start, length, false);
        }
        
        public void setInput(char[] symbol) throws NxException {
            setInput(symbol, false);
        }

        public void setInput(char[] symbol, boolean mergeAdditional) throws NxException {
            setInput(symbol, 0, symbol.length, mergeAdditional);
        }

        /**
         * Only stores the array and clears remnantSize; start, length and mergeAdditional are
         * ignored.
         */
        public void setInput(char symbol[], int start, int length, boolean mergeAdditional) {
            this.symbol = symbol;
            remnantSize = 0;
        }
        
        public boolean next(CharVector resultChar) throws NxException {

            // remnantCnt is reset by setCbInfo, not by setInput.
            if (remnantCnt < remnantSize) {
                resultChar.init(symbol, remnantStart[remnantCnt], remnantLength[remnantCnt]);
                remnantCnt++;
                return true;
            }
            return false;
        }

        public boolean nextRemnant(CharVector resultChar) throws NxException {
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
	
	class BilingualExtractor extends AbstractBilingualExtractor {
		BilingualExtractor() {
			super();
		}
		
		/**
		 * Get next word from input. A run of Hangul syllables is returned as a whole word,
		 * other non-ASCII symbols (e.g. Chinese, Japanese) are processed using bigram model,
		 * alphabet or number runs are extracted sequentially.
		 * @return true if there are more result remained or return false.
		 */
		public boolean next(CharVector result) throws NxException {
			// Sub-extractors fed on an earlier call are drained first, in this order, before
			// scanning resumes at nowPos.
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
			// ASCII characters are typed by C_TYPE and rewritten in place through C_CHAR, so the
			// caller's array changes. Hangul syllables U+AC00 to U+D7A3 are type 2, and every
			// other character is type 3.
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

			// Scans to the first change of type. Example: for 가나漢字 the first call stops at index
			// 2, returns the Hangul run (0,2) and leaves nowPos at 2; the next call runs to the
			// end and hands (2,2) to bigramExtractor.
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
				// Type-2 runs are returned whole. Type-1 runs go to the stemmer, else the model,
				// else are returned raw. Any other type goes to bigramExtractor.
				if (lastType != thisType) {
					if (lastType == 2/*TERM_TYPE_HANGUL*/) {
						result.init(symbol, wordStart, nowPos - wordStart );
					} else if (lastType == 1) {
						if (KoreanExtractorExtend.this.useStemming) {
							porterStemExtractor.setInput(symbol, wordStart, nowPos - wordStart);
							returns = porterStemExtractor.next(result);
						} else if (KoreanExtractorExtend.this.useModel) {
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

					// If the chosen extractor yielded nothing, recursion moves on to the run
					// starting at nowPos, so empty runs are skipped within one call.
					return returns || next(result);
				}
				nowPos++;
			}
			// Input ended inside a run, which is handled like the others but without recursion;
			// nowPos stays at symbolEnd, so later calls only drain sub-extractors.
			if (wordStart < nowPos) {
				if (lastType == 2/*TERM_TYPE_HANGUL*/) {
					result.init(symbol, wordStart, nowPos - wordStart);
					return true;
				} else if (lastType == 1) {
					if (KoreanExtractorExtend.this.useStemming) {
						porterStemExtractor.setInput(symbol, wordStart, nowPos - wordStart);
						returns = porterStemExtractor.next(result);
					} else if (KoreanExtractorExtend.this.useModel) {
						modelExtractor.setInput(symbol, wordStart, nowPos - wordStart);
						returns = modelExtractor.next(result);
					} else {
						result.init(symbol, wordStart, nowPos - wordStart );
						return true;
					}
				} else {
					bigramExtractor.setInput(symbol, wordStart, nowPos - wordStart);
					returns = bigramExtractor.next(result);
				}
				return returns;
			}
	        return false;
		}		
	}

	@Override
	protected void initBilingualExtractor() {
		// Supplies the inner BilingualExtractor as biExtractor, so the eojeol spans nextCore sends
		// through biExtractor use the scanning above.
		biExtractor = new BilingualExtractor();
	}
}
