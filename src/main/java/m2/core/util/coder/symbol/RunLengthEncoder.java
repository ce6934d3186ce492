/*
 * Run-length encodes a symbol block into a reusable buffer and offers three formats, each reversed
 * by the RunLengthDecoder method of the same kind. Each method writes the input length to the
 * auxiliary output so the decoder can size its result. The returned SymbolArray covers the first
 * wPos entries of the buffer. ensureCapacity reallocates the buffer when a longer block arrives.
 */
package m2.core.util.coder.symbol;

import m2.core.util.container.ReversibleByteArray;
import m2.core.util.container.SymbolArray;

public class RunLengthEncoder extends SymbolEncoder {
	private static final int INITIAL_MAX_BLOCK = 65536;
	private int maxBlockSize = 0;
	private char[] buffer;

	public RunLengthEncoder() {
		this(INITIAL_MAX_BLOCK);
	}

	public RunLengthEncoder(int maxBlock) {
		allocBlockBuffer(maxBlock);
	}

	@Override
	protected void ensureCapacity(SymbolArray s) {
		if (s.length() > maxBlockSize) {
			allocBlockBuffer(s.length());
		}
	}

	private void allocBlockBuffer(int size) {
		maxBlockSize = size;
		// Twice the block length leaves room for outputs longer than the input; the Org format,
		// for example, turns a a b b into a a 0 b b 0.
		buffer = new char[maxBlockSize * 2];
	}

	//
	// Triple "Pend" version
	//
	protected SymbolArray encodeLogicPend(SymbolArray src, ReversibleByteArray auxOut) {
		char[] s = src.symbols();
		int length = src.length();

		int rPos = 0;
		int wPos = 0;
		char last = 0;
		while (rPos < length) {
			char ch = s[rPos++];
			buffer[wPos++] = ch;
			// After two equal symbols, the following repeats are counted up to 255. Fewer than
			// three are written out; otherwise three copies and the excess count are written, so
			// six a become a a a a a 1.
			if (ch == last) {
				int count = 0;
				while (count < 255 &&rPos < length) {
					ch = s[rPos++];
					if (ch == last) {
						count++;
					} else {
						break;
					}
				}
				if (count < 3) {
					for (int i=0; i<count; i++)
						buffer[wPos++] = last;
				} else {
					buffer[wPos++] = last;
					buffer[wPos++] = last;
					buffer[wPos++] = last;
					buffer[wPos++] = ((char)(count-3));
				}
				// If the run ended on a different symbol, that symbol has already been consumed
				// and must be emitted here.
				if (ch != last && rPos <= length) {
					buffer[wPos++] = ch;
				}
			}
			last = ch;
		}

		auxOut.writeInt(length);
		return new SymbolArray(buffer, 0, wPos);
	}

	//
	// Duo "OG" version
	//
	protected SymbolArray encodeLogicOrg(SymbolArray src, ReversibleByteArray auxOut) {
		char[] s = src.symbols();
		int length = src.length();

		int rPos = 0;
		int wPos = 0;
		char last = 0;
		while (rPos < length) {
			char ch = s[rPos++];
			buffer[wPos++] = ch;
			// After the first pair, one count symbol gives the extra copies, capped at 255. A
			// longer run continues with another copy and another count.
			if (ch == last) {
				int count = 0;
				while (count < 255 &&rPos < length) {
					ch = s[rPos++];
					if (ch == last) {
						count++;
					} else {
						break;
					}
				}
				buffer[wPos++] = (char)count;
				if (ch != last && rPos <= length) {
					buffer[wPos++] = ch;
				}
			}
			last = ch;
		}

		auxOut.writeInt(length);
		return new SymbolArray(buffer, 0, wPos);
	}

	//
	// Pure Zero: Escape any char = 0
	//
	@Override
	protected SymbolArray encodeLogic(SymbolArray src, ReversibleByteArray auxOut) {
		char[] s = src.symbols();

		int length = src.length();

		int rPos = 0;
		int wPos = 0;
		int count = 0;
		while (rPos < length) {
			char ch = s[rPos++];
			// Zero runs are counted instead of written. Any other symbol first flushes the pending
			// run and is then stored plus one.
			if (ch == 0) {
				count++;
			} else {
				if (count > 0) {
					// Writes run length k as bijective base-2 digits 0/1, least significant first.
					// For k=3, count becomes 2, which gives digits 0 and 0 (decoded as 1 + 2 = 3).
					count -= 1;
					while (true) {
						buffer[wPos++] = ((char)(count % 2));
						if (count < 2)
							break;
						count = (count-2) / 2;
					}
					count = 0;
				}
				buffer[wPos++] = ((char)((int)ch + 1));
			}
		}
		// Flushes a zero run that reaches the end of the block.
		if (count > 0) {
			count -= 1;
			while (true) {
				buffer[wPos++] = ((char)(count % 2));
				if (count < 2)
					break;
				count = (count-2) / 2;
			}
			count = 0;
		}

		// The decoder reads this int first to size its output.
		auxOut.writeInt(length);

		return new SymbolArray(buffer, 0, wPos);
	}
}
