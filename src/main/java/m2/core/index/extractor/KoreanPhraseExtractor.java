/*
 * Turns the terms of a Korean extractor into two-word phrases made of neighbouring terms. setInput
 * hands the text to the inner extractor and clears both buffers. The first next drains every inner
 * term and builds the phrases, and each next after that pops one phrase. Only the phrases are
 * returned, never the single terms.
 */
package m2.core.index.extractor;

import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

import java.util.LinkedList;

import m2.core.index.extractor.korean.KoreanExtractorSimple;

public class KoreanPhraseExtractor implements TermExtractor {

	private KoreanExtractorSimple extractor;
	
	/**
	 * Every term of the inner extractor for the current input, in order; prefetchedTerms holds the
	 * phrases still to be returned.
	 */
	private LinkedList<CharVector> termBuffers;
	
	private LinkedList<CharVector> prefetchedTerms;
	
	/**
	 * Set once the current input is drained, so later next calls only pop phrases.
	 */
	private boolean prefetched;
	
	public KoreanPhraseExtractor(boolean useCompoundNoun, boolean useStemming, boolean useModel) {
		this.extractor = new KoreanExtractorSimple(useCompoundNoun, useStemming, useModel);
		this.termBuffers = new LinkedList<CharVector>();
		this.prefetchedTerms = new LinkedList<CharVector>();
	}
	
	@Override
	public void setInput(char[] symbol) throws NxException {
		setInput(symbol, false);
	}

	@Override
	public void setInput(char[] symbol, boolean mergeAdditional)
			throws NxException {
		extractor.setInput(symbol);
		prefetched = false;
		termBuffers.clear();
		prefetchedTerms.clear();
	}

	@Override
	public void setInput(char[] symbol, int start, int length)
			throws NxException {
		setInput(symbol, start, length, false);
	}

	@Override
	public void setInput(char[] symbol, int start, int length,
			boolean mergeAdditional) throws NxException {
		// The inner extractor takes a whole array, so the slice is copied into an array of its
		// own.
		char[] newSymbol = new char[length];
		System.arraycopy(symbol, start, newSymbol, 0, length);
		setInput(newSymbol, mergeAdditional);
	}


	
	@Override
	public boolean next(CharVector result) throws NxException {
		ensurePrefetched();
		
		if (!prefetchedTerms.isEmpty()) {
			CharVector popped = prefetchedTerms.removeFirst();
			result.init(popped.vector, popped.start, popped.length);
			return true;
		} else {
			return false;
		}
	}
	
	private void ensurePrefetched() throws NxException {
		if (!prefetched) {
			CharVector cv = new CharVector();
			while (extractor.next(cv)) {
				// A fresh vector is made for each term because the list keeps the reference;
				// reusing one vector would leave every entry equal to the last term.
				termBuffers.add(cv);
				cv = new CharVector();
			}
			makePhraseTerm();
			prefetched = true;
		}
	}
	
	private void makePhraseTerm() {
		// With fewer than two terms no pair exists, so nothing is returned.
		if (termBuffers.size() < 2) {
			return;
		} else {
			for (int i=0; i < termBuffers.size() - 1; i++) {
				CharVector fterm = new CharVector(termBuffers.get(i).toString());
				CharVector bterm = new CharVector(termBuffers.get(i + 1).toString());
				// Pairs where either side is one char long are skipped; for the terms abc, d, ef,
				// gh only the pair ef, gh gives a phrase, "ef gh".
				if (fterm.length == 1 || bterm.length == 1) {
					continue;
				} else {
					char[] pterm = new char[fterm.length + bterm.length + 1];
					System.arraycopy(fterm.vector, 0, pterm, 0, fterm.length);
					pterm[fterm.length] = ' ';
					System.arraycopy(bterm.vector, 0, pterm, fterm.length + 1, bterm.length);
					prefetchedTerms.add(new CharVector(pterm, 0, pterm.length));
				}
				
			}
		}
	}

	@Override
	public boolean nextRemnant(CharVector result) throws NxException {
		return false;
	}

	@Override
	public boolean nextAdditional(AdditionalResult result) throws NxException {
		return false;
	}

	@Override
	public boolean useAdditional() {
		return false;
	}

	@Override
	public void close() {
		this.extractor.close();
	}

}
