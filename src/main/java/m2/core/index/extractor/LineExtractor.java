package m2.core.index.extractor;

import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

/**
 * Splits input into lines. '\n', '\r' and '\0' all separate, so CRLF pairs and blank lines produce
 * no terms. Example: "a\r\n\nbc" gives "a" and "bc".
 */
public class LineExtractor implements TermExtractor {

	/**
	 * symbol
	 */
	private char[] symbol;
	
	/**
	 * end position of the symbol
	 */
	private int symbolEnd;
	
	/**
	 * now position of the symbol
	 */
	private int nowPos;

	/* (non-Javadoc)
	 * @see TermExtractor#setInput(char[], int, int)
	 */
	public void setInput(char[] symbol, int start, int length)
			throws NxException {
		setInput(symbol, start, length, false);
	}

	/* (non-Javadoc)
	 * @see TermExtractor#setInput(char[])
	 */
	public void setInput(char[] symbol) throws NxException {
		setInput(symbol, false);
	}

	/* (non-Javadoc)
	 * @see TermExtractor#setInput(char[], boolean)
	 */
	public void setInput(char[] symbol,
			boolean mergeAdditional) {
		setInput(symbol, 0, symbol.length, mergeAdditional);
	}

	/* (non-Javadoc)
	 * @see TermExtractor#setInput(char[], int, int, boolean)
	 */
	public void setInput(char[] symbol, int start, int length,
			boolean mergeAdditional) {
		this.symbol = symbol;
		this.nowPos = start;
		// symbolEnd is exclusive, so start + length must not exceed symbol.length.
		this.symbolEnd = start + length;
	}
	
	
	private boolean isWhite(char c) {
		if (c == '\n' || c == '\r' || c == '\0') {
			return true;
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see TermExtractor#next(aiur.forge.util.vector.CharVector)
	 */
	public boolean next(CharVector result) {
		// Skips a whole run of separators before the next line.
		while (nowPos < symbolEnd && isWhite(symbol[nowPos])) {
			nowPos++;
		}
		if (nowPos >= symbolEnd) {
			return false;
		}
		
		int start = nowPos;
		// This character is already known not to be a separator.
		nowPos++;
		
		while (nowPos < symbolEnd && !isWhite(symbol[nowPos])) {
			nowPos++;
		}
		// The result shares the input array; no copy is made.
		result.init(symbol, start, nowPos - start);
		return true;
	}

	/* (non-Javadoc)
	 * @see TermExtractor#nextRemnant(aiur.forge.util.vector.CharVector)
	 */
	public boolean nextRemnant(CharVector result) {
		return false;
	}

	/* (non-Javadoc)
	 * @see TermExtractor#close()
	 */
	public void close() {
		
	}

	/* (non-Javadoc)
	 * @see TermExtractor#nextAdditional(m2.core.index.extractor.AdditionalResult)
	 */
	public boolean nextAdditional(AdditionalResult result)
			throws NxException {
		// always false
		return false;
	}

	/* (non-Javadoc)
	 * @see TermExtractor#useAdditional()
	 */
	public boolean useAdditional() {
		// always false
		return false;
	}
}
