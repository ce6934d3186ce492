/*
 * Reverses the encoder's move-to-front variant. The table mtfMapping lists the alphabet in recency
 * order, and each input symbol is an index into it that yields the original symbol and then
 * reorders the table. Both entry points reset the table to identity for the first getSymbolCount()
 * entries, so each call stands alone. ensureCapacity enlarges the table when a larger alphabet
 * arrives. A symbol found at index 2 or beyond moves only to index 1, and index 1 swaps with index
 * 0.
 */
package m2.core.util.coder.symbol;

import aiur.forge.io.FastBufferedInputStream;

import java.io.InputStream;

import m2.core.util.container.SymbolArray;

public class MoveToFrontDecoder extends SymbolPermuteDecoder {
	private static final int INITIAL_MAX_SYMBOL = 256;
	/**
	 * Length of mtfMapping. The table is replaced rather than grown, so its old contents are lost;
	 * that does not matter because every decode re-initializes it.
	 */
	private int maxSymbolSize = 0;
	private char[] mtfMapping;

	public MoveToFrontDecoder() {
		this(INITIAL_MAX_SYMBOL);
	}

	public MoveToFrontDecoder(int size) {
		allocSymbolBuffer(size);
	}

	@Override
	protected void ensureCapacity(SymbolArray src) {
		if (src.getSymbolCount() > maxSymbolSize) {
			allocSymbolBuffer(src.getSymbolCount());
		}
	}

	private void allocSymbolBuffer(int size) {
		maxSymbolSize = size;
		mtfMapping = new char[maxSymbolSize];
	}

	/**
	 * The reordering must mirror the encoder exactly. Example with table [0,1,2,3]: input 3
	 * outputs 3 and shifts the table to [0,3,1,2]; input 1 then outputs 3 and swaps it to
	 * [3,0,1,2]; input 0 outputs 3 and leaves the table alone. Indices must be below symbolCount.
	 * Each srcSymbol[i] is read before dstSymbol[i] is written, which lets both arrays be the
	 * same.
	 */
	private void decodeMtf(char[] srcSymbol, char[] dstSymbol, int length, int symbolCount) {
		// Initialize MTF
		for (char i=0; i<symbolCount; i++) {
			mtfMapping[i] = i;
		}

		// Decode MTF
		for (int i=0; i<length; i++) {
			int symbol = srcSymbol[i];
			char org = mtfMapping[symbol];
			dstSymbol[i] = org;

	        switch (symbol) {
	            case (0):
	                continue;
	            case (1):
	                mtfMapping[1] = mtfMapping[0];
	                mtfMapping[0] = org;
	                continue;
	            default:
	                // Shifts entries 1 to symbol-1 up one slot, overwriting the decoded slot, so
	                // org can take index 1.
	                for (; symbol > 1; symbol--) {
	                	mtfMapping[symbol] = mtfMapping[symbol-1];
	                }
	                mtfMapping[1] = org;
	                continue;
	            }
		}
	}

	private void decodeMtf0(char[] srcSymbol, char[] dstSymbol, int length, int symbolCount) {
		// Initialize MTF
		for (char i=0; i<symbolCount; i++) {
			mtfMapping[i] = i;
		}

		// Decode MTF
		for (int i=0; i<length; i++) {
			int symbol = srcSymbol[i];
			// Inverted symbol mapping
			char org = mtfMapping[symbol];
			dstSymbol[i] = org;

			for (; symbol > 0; symbol--) {
				mtfMapping[symbol] = mtfMapping[symbol-1];
			}
			mtfMapping[0] = org;
		}
	}

	/**
	 * In-place form: src both supplies and receives the symbols, and its symbol count is left
	 * unchanged.
	 */
	@Override
	protected void decodePermuteLogic(SymbolArray src, InputStream auxIn) {
		// Decode Move to Front
		decodeMtf(src.symbols(), src.symbols(), src.length(), src.getSymbolCount());
	}

	@Override
	protected SymbolArray decodeLogic(SymbolArray src, FastBufferedInputStream auxIn) {
		int length = src.length();
		SymbolArray dst = new SymbolArray(length);

		// Decode Move to Front
		decodeMtf(src.symbols(), dst.symbols(), length, src.getSymbolCount());
		// The alphabet size carries over because the transform only permutes values within it.
		dst.setSymbolCount(src.getSymbolCount());

		return dst;
	}
}
