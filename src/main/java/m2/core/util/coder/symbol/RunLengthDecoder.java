/*
 * Rebuilds symbol blocks from three run-length formats. Each method first reads the original block
 * length from the auxiliary stream, where the matching RunLengthEncoder method wrote it with
 * writeInt, and sizes its output exactly to that length. Every write goes through checkRoom, so
 * input that would exceed the declared length raises IOException instead of overrunning the array.
 * decodeLogic, the override, handles the zero-run format; the Pend and Org methods handle the
 * repeat-count formats.
 */
package m2.core.util.coder.symbol;

import aiur.forge.io.FastBufferedInputStream;
import aiur.forge.util.ByteUtil;

import java.io.IOException;

import m2.core.util.container.SymbolArray;

public class RunLengthDecoder extends SymbolDecoder {
	@Override
	protected void ensureCapacity(SymbolArray s) {
		// Do nothing.
	}

	/**
	 * Negative lengths are rejected before they reach the SymbolArray constructor.
	 */
	private static int readBlockLength(FastBufferedInputStream auxIn) throws IOException {
		int dstLength = ByteUtil.readInt(auxIn);
		if (dstLength < 0)
			throw new IOException("Invalid run length block size: " + dstLength);
		return dstLength;
	}

	private static void checkRoom(int wPos, int count, int dstLength) throws IOException {
		// Written as a subtraction so that a large count cannot overflow wPos + count. Negative
		// counts, such as an overflowed run sum, are rejected too.
		if (count < 0 || count > dstLength - wPos)
			throw new IOException("Run length data exceeds block size " + dstLength);
	}

	//
	// Pass 1: 3 consecutive symbols issue special "fix" symbols
	//
	protected SymbolArray decodeLogicPend(SymbolArray src, FastBufferedInputStream auxIn) throws IOException {
		int dstLength = readBlockLength(auxIn);
		SymbolArray dst = new SymbolArray(dstLength);

		char[] d = dst.symbols();
		char[] s = src.symbols();
		int srcLength = src.length();

		char last = 0;
		int rPos = 0;
		int wPos = 0;
		while (rPos < srcLength) {
			char ch = s[rPos++];
			checkRoom(wPos, 1, dstLength);
			d[wPos++] = ch;
			// After a symbol repeats the previous one, up to three more symbols are copied
			// literally. If all three also match, a count of further copies follows. Example: a a
			// a a a 1 decodes to six a. last starts at 0, so a leading 0 already counts as a
			// repeat.
			if (ch == last && rPos < srcLength) {
				int count = 0;
				while (ch == last && rPos < srcLength && count < 3) {
					ch = s[rPos++];
					checkRoom(wPos, 1, dstLength);
					d[wPos++] = ch;
					count++;
				}
				if (count >= 3 && rPos < srcLength) {
					if (ch == last) {
						count = s[rPos++];
						checkRoom(wPos, count, dstLength);
						while (count-- > 0)
							d[wPos++] = ch;
					}
				}
			}
			last = ch;
		}
		return dst;
	}

	//
	// Original: 2 consecutive symbols issue special "fix" symbols
	//
	protected SymbolArray decodeLogicOrg(SymbolArray src, FastBufferedInputStream auxIn) throws IOException {
		int dstLength = readBlockLength(auxIn);
		SymbolArray dst = new SymbolArray(dstLength);

		char[] d = dst.symbols();
		char[] s = src.symbols();
		int srcLength = src.length();

		char last = 0;
		int rPos = 0;
		int wPos = 0;
		while (rPos < srcLength) {
			char ch = s[rPos++];
			checkRoom(wPos, 1, dstLength);
			d[wPos++] = ch;
			// A symbol equal to the previous one is followed by a count of extra copies, so a a 2
			// b decodes to a a a a b.
			if (ch == last && rPos < srcLength) {
				int count = s[rPos++];
				checkRoom(wPos, count, dstLength);
				while (count-- > 0)
					d[wPos++] = ch;
			}
			last = ch;
		}
		return dst;
	}

	//
	// Pure Zero: Escape any char = 0
	//
	@Override
	protected SymbolArray decodeLogic(SymbolArray src, FastBufferedInputStream auxIn) throws IOException {
		int dstLength = readBlockLength(auxIn);
		SymbolArray dst = new SymbolArray(dstLength);

		char[] d = dst.symbols();
		char[] s = src.symbols();
		int srcLength = src.length();

		int rPos = 0;
		int wPos = 0;
		while (rPos < srcLength) {
			char ch = s[rPos++];
			// Symbols 0 and 1 are digits, least significant first, of a bijective base-2 number
			// that gives a zero-run length: digit 0 adds N and digit 1 adds 2N. Example: digits
			// 0,1 give -1 + 1 + 4 + 1 = 5 zeros.
			if (ch < 2) {
				int ss = -1;
				int N = 1;
				do {
					if (ch == 0) {
						ss += (0+1) * N;
					} else {
						ss += (1+1) * N;
					}
					N *= 2;
				} while (rPos < srcLength && (ch=s[rPos++]) < 2);
				ss += 1;
				checkRoom(wPos, ss, dstLength);
				while (ss-- > 0)
					d[wPos++] = 0;
				// The loop stopped on the first non-digit, which is a literal and must still be
				// written.
				if (ch >= 2) {
					checkRoom(wPos, 1, dstLength);
					d[wPos++] = (char)((int)ch - 1);
				}
			} else {
				checkRoom(wPos, 1, dstLength);
				// Literals are stored one higher so that 0 and 1 stay free for run digits.
				d[wPos++] = (char)((int)ch - 1);
			}
		}
		return dst;
	}
}
