/*
 * Joins pairs of symbols into single symbols, the first of each pair shifted up by eight bits,
 * which halves the length. An odd trailing symbol is dropped.
 */
package m2.core.util.coder.symbol;

import aiur.forge.io.FastBufferedInputStream;

import m2.core.util.container.SymbolArray;

public class SymbolCutDecoder extends SymbolDecoder {
	@Override
	protected void ensureCapacity(SymbolArray src) {
		// Do nothing
	}

	@Override
	protected SymbolArray decodeLogic(SymbolArray src, FastBufferedInputStream auxIn) {
		int length = src.length()>>1;
		char[] srcSymbols = src.symbols();
		SymbolArray dst = new SymbolArray(length);
		char[] dstSymbols = dst.symbols();

		// With reorder on, the high parts fill the first half of the input and the low parts the
		// second half. Otherwise they alternate, so 0x12, 0x34 gives 0x1234.
		boolean reorder = getOption("reorder") == Boolean.TRUE;
		if (reorder) {
			for (int i=0; i<length; i++) {
				dstSymbols[i] = (char)((srcSymbols[i] << 8) | srcSymbols[length+i]);
			}

			return dst;
		}

		for (int i=0, j=0; i<length; i++) {
			// Java evaluates left to right, so the first j++ reads the high part.
			dstSymbols[i] = (char)((srcSymbols[j++] << 8) | srcSymbols[j++]);
		}
		return dst;
	}
}
