/*
 * Produces the block-sorting permutation of a symbol block. blocksort orders every cyclic rotation
 * into permuteMapping. permuteBlocksort then emits, for each sorted rotation, the symbol just
 * before it, and writes the sorted row of the rotation that starts at position 1 to auxOut.
 * blocksort buckets rotations by their first symbol, then repeatedly doubles the compared prefix,
 * refining each unsorted group with a three-way quicksort (insertion sort for small ranges).
 * bhTable marks where each group of equal-prefix rotations starts. permuteBlocksort reads the
 * order blocksort leaves, so it must run after it.
 */
package m2.core.util.coder.symbol;

import m2.core.util.container.ReversibleByteArray;
import m2.core.util.container.SymbolArray;

public class BurrowWheelerEncoder extends SymbolPermuteEncoder {
	private static final boolean debugPrint = false;

	private static final int QSORT_SMALL_THRESH = 10;
	private static final int QSORT_STACK_SIZE = 100;

	/**
	 * Explicit stack of inclusive ranges still waiting to be sorted, used by quicksort in place of
	 * recursion.
	 */
	private int stackLo[] = new int[QSORT_STACK_SIZE];
	private int stackHi[] = new int[QSORT_STACK_SIZE];
	private int stackPointer;

	private static final int INITIAL_MAX_BLOCK = 65536;
	private static final int INITIAL_MAX_SYMBOL = 256;

	private int maxBlockSize = 0;

    private int[] permuteMapping;
    /**
     * During blocksort, holds for each start position k the group start of the rotation DEPTH
     * symbols later; this is the sort key.
     */
    private int[] workingBlock;
    /**
     * One bit per sorted position, set where a group of rotations with an equal prefix begins; it
     * is sized with room for the sentinel bits past length.
     */
    private int[] bhTable;
    
	private int maxSymbolSize = 0;

    private int[] symbolFreq; // used as intermediate in blocksort
    
    public BurrowWheelerEncoder() {
    	this(INITIAL_MAX_BLOCK, INITIAL_MAX_SYMBOL);
    }

	public BurrowWheelerEncoder(int maxBlock, int maxSymbol) {
		allocBlockBuffer(maxBlock);
		allocSymbolBuffer(maxSymbol);
	}
	
    @Override
    protected void ensureCapacity(SymbolArray s) {
    	if (s.length() > maxBlockSize) {
    		allocBlockBuffer(s.length());
    	}
    	if (s.getSymbolCount() > maxSymbolSize) {
    		allocSymbolBuffer(s.getSymbolCount());
    	}
    }
    private void allocBlockBuffer(int size) {
        maxBlockSize = size;
        permuteMapping = new int[size];
        workingBlock = new int[size];
        bhTable = new int[2 + 1 + size / 32];
    }

    private void allocSymbolBuffer(int size) {
        maxSymbolSize = size;
        // One entry more than symbolCount, because blocksort clears and prefix-sums up to index
        // symbolCount.
        symbolFreq = new int[size + 1];
    }
    
	private final int min(int a, int b) {
		return a < b ? a : b;
	}

	private final void swapMapping(int a, int b) {
		int tmp = permuteMapping[a];
		permuteMapping[a] = permuteMapping[b];
		permuteMapping[b] = tmp;
	}

	private final void swapArrayMapping(int zzp1, int zzp2, int zzn) {
		for (; zzn > 0; zzn--, zzp1++, zzp2++) {
			swapMapping(zzp1, zzp2);
		}
	}

    /**
     * Sorts permuteMapping[lo..hi] by key with a stride-4 pass and then a stride-1 pass; the first
     * pass moves far-off entries cheaply.
     */
    private final void insertionSort(final int lo, final int hi) {
        if (lo == hi) {
            return;
        }

        int i, j, m, ch;

        if ((hi - lo) > 3) {
            for (i = hi - 4; i >= lo; i--) {
                m = permuteMapping[i];
                ch = workingBlock[m];
                for (j = i + 4; j <= hi && ch > workingBlock[permuteMapping[j]]; j += 4) {
                    permuteMapping[j - 4] = permuteMapping[j];
                }
                permuteMapping[j - 4] = m;
            }
        }

        for (i = hi - 1; i >= lo; i--) {
            m = permuteMapping[i];
            ch = workingBlock[m];
            for (j = i + 1; j <= hi && ch > workingBlock[permuteMapping[j]]; j++) {
                permuteMapping[j - 1] = permuteMapping[j];
            }
            permuteMapping[j - 1] = m;
        }
    }
    
	/**
	 * Three-way quicksort of permuteMapping[lo..hi] by workingBlock key. Entries equal to the
	 * pivot are first gathered at both ends, then swapped to the middle.
	 */
	private final void quicksort(int loSt, int hiSt) {
		int unLo, unHi, ltLo, gtHi, n, m;
		int stackPointer = 0;
		int lo, hi;

		int med;
		int r = 0, r3;

		stackLo[stackPointer] = loSt;
		stackHi[stackPointer] = hiSt;
		stackPointer++;

		for (; stackPointer > 0;) {
			stackPointer--;
			lo = stackLo[stackPointer];
			hi = stackHi[stackPointer];

			if ((hi - lo) < QSORT_SMALL_THRESH) {
				insertionSort(lo, hi);
				continue;
			}

			// randomized pivot selection
			r = ((r * 7621) + 1) % 32768;
			r3 = r % 3;

			if (r3 == 0) {
				med = workingBlock[permuteMapping[lo]];
			} else if (r3 == 1) {
				med = workingBlock[permuteMapping[(lo + hi) >> 1]];
			} else {
				med = workingBlock[permuteMapping[hi]];
			}

			// initial
			unLo = ltLo = lo;
			unHi = gtHi = hi;

			while (true) {
				for (; unLo <= unHi; unLo++) {
					n = workingBlock[permuteMapping[unLo]] - med;
					if (n == 0) {
						swapMapping(unLo, ltLo);
						ltLo++;
						continue;
					}
					if (n > 0) {
						break;
					}
				}

				for (; unLo <= unHi; unHi--) {
					n = workingBlock[permuteMapping[unHi]] - med;
					if (n == 0) {
						swapMapping(unHi, gtHi);
						gtHi--;
						continue;
					}
					if (n < 0) {
						break;
					}
				}

				if (unLo > unHi) {
					break;
				}

				swapMapping(unLo, unHi);
				unLo++;
				unHi--;
			}

			// Every key equaled the pivot, so there is nothing left to split.
			if (gtHi < ltLo) {
				continue;
			}

			n = min((ltLo - lo), (unLo - ltLo));
			swapArrayMapping(lo, unLo - n, n);

			m = min((hi - gtHi), (gtHi - unHi));
			swapArrayMapping(unLo, hi - m + 1, m);

			// n is the end of the less-than part and m is the start of the greater-than part,
			// after the equal entries were moved between them.
			n = lo + unLo - ltLo - 1;
			m = hi - (gtHi - unHi) + 1;

			// The larger part is pushed first, so the smaller one is popped next, which keeps the
			// stack shallow.
			if (n - lo > hi - m) {
				stackLo[stackPointer] = lo;
				stackHi[stackPointer] = n;
				stackPointer++;

				stackLo[stackPointer] = m;
				stackHi[stackPointer] = hi;
				stackPointer++;
			} else {
				stackLo[stackPointer] = m;
				stackHi[stackPointer] = hi;
				stackPointer++;

				stackLo[stackPointer] = lo;
				stackHi[stackPointer] = n;
				stackPointer++;
			}
		}
	}
   
	/**
	 * Bit zz sits in word zz / 32 at bit zz % 32.
	 */
	private final void SET_BH(int zz) {
		bhTable[(zz) >> 5] |= (1 << ((zz) & 31));
	}

	private final void CLEAR_BH(int zz) {
		bhTable[(zz) >> 5] &= ~(1 << ((zz) & 31));
	}

	private final boolean ISSET_BH(int zz) {
		return (bhTable[(zz) >> 5] & (1 << ((zz) & 31))) != 0;
	}

	private final boolean ISUNALIGNED_BH(int zz) {
		return (zz & 0x01f) != 0;
	}

	private final int WORD_BH(int zz) {
		return bhTable[(zz) >> 5];
	}

	private final void blocksort(char[] block, int length, int symbolCount) {
		int i, j, k, l, r, cc, cc1;

		int nNotDone;

		// Counting sort by first symbol: after the decrements, symbolFreq[s] is the start of
		// bucket s, and permuteMapping holds the rotations grouped by their first symbol.
		for (i = 0; i < symbolCount + 1; i++) {
			symbolFreq[i] = 0;
		}

		for (i = 0; i < length; i++) {
			symbolFreq[block[i]]++;
		}

		for (i = 1; i < symbolCount + 1; i++) {
			symbolFreq[i] += symbolFreq[i - 1];
		}

		for (i = 0; i < length; i++) {
			int symbol = block[i];
			int pos = --symbolFreq[symbol];
			symbolFreq[symbol] = pos;
			permuteMapping[pos] = i;
		}

		int nBhtab = 2 + (length / 32);

		for (i = 0; i < nBhtab; i++) {
			bhTable[i] = 0;
		}

		// Marks every bucket start; an empty bucket marks the same position as the next bucket,
		// which is harmless.
		for (i = 0; i < symbolCount; i++) {
			SET_BH(symbolFreq[i]);
		}

		// Alternating sentinel bits past length make the set-run and clear-run scans below stop,
		// so the l >= length and r >= length tests end the pass.
		for (i = 0; i < 32; i++) {
			SET_BH(length + 2 * i);
			CLEAR_BH(length + 2 * i + 1);
		}

		int DEPTH = 1;

		do {
			j = 0;
			// j is the most recent group start at or before i, and it becomes the key of the
			// rotation DEPTH positions earlier, wrapping cyclically.
			for (i = 0; i < length; i++) {
				if (ISSET_BH(i)) {
					j = i;
				}

				k = permuteMapping[i] - DEPTH;

				if (k < 0) {
					k += length;
				}

				workingBlock[k] = j;
			}

			nNotDone = 0;
			r = -1;

			while (true) {
				// Skips runs of set bits, each one a finished single-rotation group, one word at a
				// time once aligned; l is the start of the next group of two or more.
				for (k = r + 1; (ISSET_BH(k) && ISUNALIGNED_BH(k)); k++);

				if (ISSET_BH(k)) {
					for (; WORD_BH(k) == 0xffffffff; k += 32);
					for (; ISSET_BH(k); k++);
				}

				l = k - 1;

				if (l >= length) {
					break;
				}

				// Skips clear bits to the next group start; r is the end of the group.
				for (; !ISSET_BH(k) && ISUNALIGNED_BH(k); k++);

				if (!ISSET_BH(k)) {
					for (; WORD_BH(k) == 0x00000000; k += 32);
					for (; !ISSET_BH(k); k++);
				}

				r = k - 1;

				if (r >= length) {
					break;
				}

				// Sorting by the key of the rotation DEPTH symbols later extends the equal prefix
				// from DEPTH to 2*DEPTH, and a new group start is set wherever the key changes.
				if (r > l) { // l ~ r : the range of same prefix
					nNotDone += (r - l + 1);
					quicksort(l, r);

					cc = -1;

					for (i = l; i <= r; i++) {
						cc1 = workingBlock[permuteMapping[i]];

						if (cc != cc1) {
							SET_BH(i);
							cc = cc1;
						}
					}
				}
			}

			DEPTH = DEPTH * 2;
		} while ((DEPTH <= length) && (nNotDone != 0));
	}
	/**
	 * dstSymbols[i] is the symbol just before sorted rotation i, wrapping at 0. For example, "abc"
	 * sorts as rotations 0, 1, 2, which gives c, a, b and writes the pointer 1.
	 */
	private void permuteBlocksort(char[] srcSymbols, char[] dstSymbols, int length, ReversibleByteArray auxOut) {
		int i;

		for (i = 0; i < length; i++) {
			if (permuteMapping[i] == 1) {
				auxOut.writeInt(i);
			}

			int pos = permuteMapping[i] - 1;

			if (pos < 0) {
				pos += length;
			}
			dstSymbols[i] = srcSymbols[pos];
		}
	}
	
	@Override
	protected SymbolArray encodeLogic(SymbolArray src, ReversibleByteArray auxOut) {
		int length = src.length();
		
		blocksort(src.symbols(), length, src.getSymbolCount());
		
		SymbolArray dst = new SymbolArray(length);		
		permuteBlocksort(src.symbols(), dst.symbols(), length, auxOut);
		dst.setSymbolCount(src.getSymbolCount());
		return dst;
	}

	@Override
	protected void encodePermuteLogic(SymbolArray src, ReversibleByteArray auxOut) {
		int length = src.length();

		blocksort(src.symbols(), length, src.getSymbolCount());
		
        // permuteBlocksort reads the source at arbitrary positions while overwriting it, so it
        // works from a copy.
        char[] copy = new char[length];
        
        System.arraycopy(src.symbols(), 0, copy, 0, length);
        
        permuteBlocksort(copy, src.symbols(), length, auxOut);
	}

}
