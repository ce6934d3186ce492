/*
 * Restores original symbol values from dense indices, using a presence bitmap read from the
 * auxiliary stream. decodeSparse rebuilds the ascending list of present values in sparseMapping
 * and then replaces each input index with its value. It reports the largest present value plus one
 * as the new symbol count. The bitmap is the five-level tree written by SparseSymbolEncoder: each
 * set bit at one level is followed by the byte for its eight children, in order.
 */
package m2.core.util.coder.symbol;

import aiur.forge.io.FastBufferedInputStream;

import java.io.IOException;
import java.io.InputStream;

import m2.core.util.container.SymbolArray;

public class SparseSymbolDecoder extends SymbolPermuteDecoder {
	private char[] sparseMapping;

	public SparseSymbolDecoder() {
		// Maps a dense index to its original value. 65536 entries cover every char, so no capacity
		// check is needed.
		sparseMapping = new char[65536];

	}

	private int decodeSparse(char[] src, char[] dst, int length, InputStream auxIn) throws IOException {
		// Simple group of 8 table
		int symbolCount = 0;
		char p = 0;
		// Two top-level bytes each cover 32768 values. A clear bit at any level skips its whole
		// range, so p always holds the value that the next leaf bit describes.
		for (int b=0; b<2; b++) {
			int bitmap32768 = auxIn.read();
			for (int b1=1; b1<256; b1<<=1) {
				if ((bitmap32768 & b1) != 0) {
					int bitmap4096 = auxIn.read();
					for (int b2=1; b2<256; b2<<=1) {
						if ((bitmap4096 & b2) != 0) {
							int bitmap512 = auxIn.read();
							for (int b3=1; b3<256; b3<<=1) {
								if ((bitmap512 & b3) != 0) {
									int bitmap64 = auxIn.read();
									for (int b4=1; b4<256; b4<<=1) {
										if ((bitmap64 & b4) != 0) {
											int bitmap8 = auxIn.read();
											if ((bitmap8 & 0x01) != 0)
												sparseMapping[symbolCount++] = p;
											p++;
											if ((bitmap8 & 0x02) != 0)
												sparseMapping[symbolCount++] = p;
											p++;
											if ((bitmap8 & 0x04) != 0)
												sparseMapping[symbolCount++] = p;
											p++;
											if ((bitmap8 & 0x08) != 0)
												sparseMapping[symbolCount++] = p;
											p++;
											if ((bitmap8 & 0x10) != 0)
												sparseMapping[symbolCount++] = p;
											p++;
											if ((bitmap8 & 0x20) != 0)
												sparseMapping[symbolCount++] = p;
											p++;
											if ((bitmap8 & 0x40) != 0)
												sparseMapping[symbolCount++] = p;
											p++;
											if ((bitmap8 & 0x80) != 0)
												sparseMapping[symbolCount++] = p;
											p++;
										} else {
											p+=8;
										}
									}
								} else {
									p+=64;
								}
							}
						} else {
							p+=512;
						}
					}
				} else {
					p+=4096;
				}
			}
		}

		for (int i=0; i<length; i++)
			dst[i] = sparseMapping[src[i]];

		// Example: if only values 65 and 66 are present, they fill entries 0 and 1, so index 1
		// decodes to 66 and the count is 67.
		return symbolCount == 0 ? 0 : sparseMapping[symbolCount-1] + 1;
	}

	@Override
	protected void ensureCapacity(SymbolArray src) {
		// Do nothing
	}



	@Override
	protected void decodePermuteLogic(SymbolArray src, InputStream auxIn) throws IOException {
		int count = decodeSparse(src.symbols(), src.symbols(), src.length(), auxIn);
		// The count returned is the original alphabet size, not the number of present values.
		src.setSymbolCount(count);
	}

	@Override
	protected SymbolArray decodeLogic(SymbolArray src, FastBufferedInputStream auxIn) throws IOException {
		int length = src.length();
		SymbolArray dst = new SymbolArray(length);

		int count = decodeSparse(src.symbols(), dst.symbols(), length, auxIn);
		dst.setSymbolCount(count);

		return dst;
	}
}
