/*
 * Encodes each symbol as its current index in a recency table, which gives mostly small values
 * when symbols repeat. The table is updated exactly as MoveToFrontDecoder updates it, so the
 * decoder can rebuild it. The table starts as identity over getSymbolCount() entries at every
 * call. A match at index 0 leaves the table alone, a match at index 1 swaps with index 0, and a
 * match further down moves to index 1 while the entries in between shift down one slot.
 * ensureCapacity grows the table for larger alphabets.
 */
package m2.core.util.coder.symbol;

import m2.core.util.container.ReversibleByteArray;
import m2.core.util.container.SymbolArray;

public class MoveToFrontEncoder extends SymbolPermuteEncoder {
	private static final int INITIAL_MAX_SYMBOL = 256;
	private int maxSymbolSize = 0;
	private char[] mtfMapping;

	public MoveToFrontEncoder() {
		this(INITIAL_MAX_SYMBOL);
	}

	public MoveToFrontEncoder(int size) {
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
	 * Every input value must be below symbolCount, because the search from index 2 onward stops
	 * only when it meets the value.
	 */
	private void encodeMtf(char[] srcSymbol, char[] dstSymbol, int length, int symbolCount) {
		// Initialize MTF
		for (char i=0; i<symbolCount; i++) {
			mtfMapping[i] = i;
		}

		// Encode MTF
		for (int i=0; i<length; i++) {
			int value = srcSymbol[i];

			// check if the src value is symbol 0 - simple case no changes needed
			if (mtfMapping[0] == value) {
				dstSymbol[i] = 0;

			} else if (mtfMapping[1] == value) {
				// check if the src value is symbol 1 - simple swap
				dstSymbol[i] = 1;
				mtfMapping[1] = mtfMapping[0];
				mtfMapping[0] = (char) value;

			} else {
				// new symbol need to search in mtf mapping
				int j = 2;
				char current = mtfMapping[j];
				mtfMapping[j] = mtfMapping[1];
				while (value != current) {
					j++;
					char tmp = current;
					current = mtfMapping[j];
					mtfMapping[j] = tmp;
				}
				mtfMapping[1] = current;
				dstSymbol[i] = (char) j;
			}
		}
	}

	private void encodeMtf0(char[] srcSymbol, char[] dstSymbol, int length, int symbolCount) {
		// Initialize MTF
		for (char i=0; i<symbolCount; i++) {
			mtfMapping[i] = i;
		}

		// Encode MTF
		for (int i=0; i<length; i++) {
			int value = srcSymbol[i];

			int j=0;
			char current = mtfMapping[j];
			while (value != current) {
				j++;
				char tmp = current;
				current = mtfMapping[j];
				mtfMapping[j] = tmp;
			}
			mtfMapping[0] = current;
			dstSymbol[i] = (char) j;
		}
	}

	/**
	 * In place: each position is read before it is written, so source and destination may share
	 * the array.
	 */
	@Override
	protected void encodePermuteLogic(SymbolArray src, ReversibleByteArray auxOut) {
		// Encode MoveToFront
		encodeMtf(src.symbols(), src.symbols(), src.length(), src.getSymbolCount());
	}

	@Override
	protected SymbolArray encodeLogic(SymbolArray src, ReversibleByteArray auxOut) {
		int length = src.length();
		SymbolArray dst = new SymbolArray(length);

		// Encode MoveToFront
		encodeMtf(src.symbols(), dst.symbols(), length, src.getSymbolCount());
		// The permutation keeps the alphabet size.
		dst.setSymbolCount(src.getSymbolCount());

		return dst;
	}
}
