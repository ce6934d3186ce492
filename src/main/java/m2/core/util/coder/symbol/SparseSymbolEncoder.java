/*
 * Replaces each symbol by its rank among the distinct values present in the block, so the output
 * alphabet has no gaps. It also writes the bitmap that SparseSymbolDecoder needs to map ranks
 * back. encodeSparse first marks present values, then assigns ranks in ascending order while
 * building a flat bitmap with one bit per value, and then rewrites the symbols. Finally it
 * compresses the flat bitmap into a tree that keeps only the nonzero bytes at each level. The
 * return value is the number of distinct values, used as the new symbol count.
 */
package m2.core.util.coder.symbol;

import m2.core.util.container.ReversibleByteArray;
import m2.core.util.container.SymbolArray;

public class SparseSymbolEncoder extends SymbolPermuteEncoder {
	/**
	 * One bit per char value, which is 8192 bytes.
	 */
	private static final int SYMBOL_BITMAP_SIZE = 65536 / 8;
	/**
	 * Worst-case tree size when every byte is nonzero: 8192 leaf bytes + 1024 + 128 + 16 + 2 top
	 * bytes = 9362.
	 */
	private static final int MAX_SPARSE_BITMAP_SIZE = 9362;
	private byte[] symbolBitmap;
	private char[] sparseMapping;
	private byte[] sparseBitmap;

	public SparseSymbolEncoder() {
		symbolBitmap = new byte[SYMBOL_BITMAP_SIZE];
		sparseMapping = new char[65536];
		sparseBitmap = new byte[MAX_SPARSE_BITMAP_SIZE];
	}

	private int encodeSparse(char[] srcSymbols, int length, char[] dstSymbols, ReversibleByteArray auxOut) {
		// The array is reused across calls, so every mark must be cleared first.
		for (int i=0; i<65536; i++) {
			sparseMapping[i] = 0;
		}

		for (int i=0; i<length; i++) {
			sparseMapping[srcSymbols[i]] = (char)1;
		}

		char symbolCount = 0;

		// Ranks follow ascending value order, matching the order in which the decoder rebuilds its
		// table. If only 65 and 66 are present, they get ranks 0 and 1, and leaf byte 8 becomes
		// 0x06.
		for (int i=0; i<65536; i+=8) {
			byte bitmap=0;
			if (sparseMapping[i+0] != 0) { sparseMapping[i+0] = symbolCount++; bitmap |= 1; }
			if (sparseMapping[i+1] != 0) { sparseMapping[i+1] = symbolCount++; bitmap |= 2; }
			if (sparseMapping[i+2] != 0) { sparseMapping[i+2] = symbolCount++; bitmap |= 4; }
			if (sparseMapping[i+3] != 0) { sparseMapping[i+3] = symbolCount++; bitmap |= 8; }
			if (sparseMapping[i+4] != 0) { sparseMapping[i+4] = symbolCount++; bitmap |= 0x10; }
			if (sparseMapping[i+5] != 0) { sparseMapping[i+5] = symbolCount++; bitmap |= 0x20; }
			if (sparseMapping[i+6] != 0) { sparseMapping[i+6] = symbolCount++; bitmap |= 0x40; }
			if (sparseMapping[i+7] != 0) { sparseMapping[i+7] = symbolCount++; bitmap |= 0x80; }
			symbolBitmap[i>>3]=bitmap;
		}

		// build sparse data
		for (int i=0; i<length; i++) {
			dstSymbols[i] = sparseMapping[srcSymbols[i]];
		}

		// Sparse the bitmap

		int writePos = MAX_SPARSE_BITMAP_SIZE;

		// The flat bitmap is scanned backwards and the tree is filled from the end downwards. Each
		// parent byte therefore lands before its children, and the bytes read forward in the
		// decoder's depth-first order.
		int readPos = 65536 / 8;
		byte bitmap64 = 0;
		byte bitmap512 = 0;
		byte bitmap4096 = 0;
		byte bitmap32768 = 0;
		while (readPos > 0) {
			readPos -= 8;
			if (symbolBitmap[readPos+7] != 0) { sparseBitmap[--writePos] = symbolBitmap[readPos+7]; bitmap64 |= 1<<7; }
			if (symbolBitmap[readPos+6] != 0) { sparseBitmap[--writePos] = symbolBitmap[readPos+6]; bitmap64 |= 1<<6; }
			if (symbolBitmap[readPos+5] != 0) { sparseBitmap[--writePos] = symbolBitmap[readPos+5]; bitmap64 |= 1<<5; }
			if (symbolBitmap[readPos+4] != 0) { sparseBitmap[--writePos] = symbolBitmap[readPos+4]; bitmap64 |= 1<<4; }
			if (symbolBitmap[readPos+3] != 0) { sparseBitmap[--writePos] = symbolBitmap[readPos+3]; bitmap64 |= 1<<3; }
			if (symbolBitmap[readPos+2] != 0) { sparseBitmap[--writePos] = symbolBitmap[readPos+2]; bitmap64 |= 1<<2; }
			if (symbolBitmap[readPos+1] != 0) { sparseBitmap[--writePos] = symbolBitmap[readPos+1]; bitmap64 |= 1<<1; }
			if (symbolBitmap[readPos+0] != 0) { sparseBitmap[--writePos] = symbolBitmap[readPos+0]; bitmap64 |= 1<<0; }

			if (bitmap64 != 0) {
				sparseBitmap[--writePos] = bitmap64;
				bitmap64 = 0;
				// Each bitmap64 byte covers 8 leaf bytes (64 values). Its bit in the parent is the
				// position of that group within its 512-value block.
				bitmap512 |= 1<<((readPos>>3) & 7);
			}
			// At each 64-, 512- and 4096-byte boundary, the finished parent is emitted if nonzero
			// and its bit is set one level up.
			if ((readPos&63) == 0) {
				if (bitmap512 != 0) {
					sparseBitmap[--writePos] = bitmap512;
					bitmap512 = 0;
					bitmap4096 |= 1<<((readPos>>6) & 7);
				}
				if ((readPos&511) == 0) {
					if (bitmap4096 != 0) {
						sparseBitmap[--writePos] = bitmap4096;
						bitmap4096 = 0;
						bitmap32768 |= 1<<((readPos>>9) & 7);
					}

					if ((readPos&4095) == 0) {
						// Top-level bytes are written even when zero, because the decoder always
						// reads exactly two.
						sparseBitmap[--writePos] = bitmap32768;
						bitmap32768 = 0;
					}
				}
			}
		}

		// Only the filled tail of the tree is written.
		auxOut.write(sparseBitmap, writePos, MAX_SPARSE_BITMAP_SIZE-writePos);

		return symbolCount;
	}

	@Override
	protected void ensureCapacity(SymbolArray src) {

	}

	/**
	 * In place: all presence marks are taken before any symbol is overwritten.
	 */
	@Override
	protected void encodePermuteLogic(SymbolArray src, ReversibleByteArray auxOut) {
		int count = encodeSparse(src.symbols(), src.length(), src.symbols(), auxOut);
		src.setSymbolCount((char)count);
	}

	@Override
	protected SymbolArray encodeLogic(SymbolArray src, ReversibleByteArray auxOut) {
		int length = src.length();
		SymbolArray dst = new SymbolArray(length);

		int count = encodeSparse(src.symbols(), length, dst.symbols(), auxOut);
		dst.setSymbolCount((char)count);

		return dst;
	}
}
