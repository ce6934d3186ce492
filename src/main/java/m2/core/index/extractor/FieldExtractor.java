/*
 * Hands out the whole input, or the given slice, as one single term. The input array is shared
 * with the result rather than copied, and the term is returned once per setInput.
 */
package m2.core.index.extractor;

import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

public class FieldExtractor implements TermExtractor {

	private char[] value = null;
	
	private int start = 0;
	
	private int length = 0;
	
	public void close() {
		value = null;	
		start = 0;
		length = 0;
	}

	@Override
	public boolean next(CharVector result) throws NxException {
		// value is cleared once the term is given out, so the next call returns false until
		// setInput is called again.
		if (value != null) {
			result.vector = value;
			result.start = start;
			result.length = length;
			value = null;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean nextAdditional(AdditionalResult result) throws NxException {
		return false;
	}
	
	@Override
	public boolean nextRemnant(CharVector result) throws NxException {
		return false;
	}

	@Override
	public void setInput(char[] symbol, boolean mergeAdditional) throws NxException {
		setInput(symbol);
	}

	/**
	 * The position flags are ignored and the whole array becomes the term.
	 */
	public void setInput(char[] symbol, boolean left, boolean right, boolean center)
			throws NxException {
		setInput(symbol);
	}

	@Override
	public void setInput(char[] symbol, int start, int length, boolean mergeAdditional)
			throws NxException {
		// mergeAdditional has no effect here; only the array and the slice bounds are kept.
		this.value = symbol;
		this.start = start;
		this.length = length;
	}
	
	@Override
	public void setInput(char[] symbol) throws NxException {
		setInput(symbol, 0, symbol.length);
	}

	@Override
	public void setInput(char[] symbol, int start, int length) throws NxException {
		setInput(symbol, start, length, false);
	}

	@Override
	public boolean useAdditional() {
		return false;
	}
}
