/*
 * Compresses one symbol array. encodeSparse records which of the 65536 char values occur, numbers
 * them densely in ascending order and builds a layered bitmap of them. blocksort orders all cyclic
 * rotations of the block by prefix doubling, using the dense numbers from sparseMapping. encode
 * then writes the symbol preceding each sorted rotation through a move-to-front variant with zero
 * runs coded in base two, then the bitmap bytes and a rotation index. The work buffers are
 * instance fields reused between calls, so encodeSparse must run before blocksort.
 */
package m2.core.util.coder;

import aiur.forge.io.OutputBitStream;

import java.io.IOException;
import java.io.OutputStream;

import m2.core.util.container.SymbolArray;

public class FastMergedCompressor implements Compressor {
	private static final int MAX_SYMBOL_SIZE=0x10000;
	
	private static final int SYMBOL_BITMAP_SIZE=MAX_SYMBOL_SIZE/8;
	/**
	 * Worst case with every bitmap byte nonzero: 8192 data bytes plus one mask per 8, 64, 512 and
	 * 4096 of them, so 8192+1024+128+16+2 = 9362.
	 */
	private static final int MAX_SPARSE_BITMAP_SIZE=
		SYMBOL_BITMAP_SIZE + SYMBOL_BITMAP_SIZE/8 + SYMBOL_BITMAP_SIZE/64 + SYMBOL_BITMAP_SIZE/512 + SYMBOL_BITMAP_SIZE/4096;
	private byte[] symbolBitmap = new byte[SYMBOL_BITMAP_SIZE];
	/**
	 * Holds a presence flag per char value, then that value's dense index.
	 */
	private char[] sparseMapping = new char[MAX_SYMBOL_SIZE];
	/**
	 * Filled backwards from the end, so the valid bytes are writePos up to the end.
	 */
	private byte[] sparseBitmap = new byte[MAX_SPARSE_BITMAP_SIZE];
	

	private static final boolean debugPrint=false;
    
	private static final int     QSORT_SMALL_THRESH = 10;
    /**
     * Pushing the larger partition first makes the smaller one pop next, which keeps the explicit
     * stack shallow.
     */
    private static final int     QSORT_STACK_SIZE   = 100;
	
	/*--
	 * Stuff for bl/u/sort.
	 --*/
	private int    stackLo[] = new int[QSORT_STACK_SIZE];
	private int    stackHi[] = new int[QSORT_STACK_SIZE];
	private int    stackPointer;

	private static final int INITIAL_MAX_BLOCK  =65536;
	private static final int INITIAL_MAX_SYMBOL =256;
	/**
	 * permuteMapping[i] is the start position of the i-th sorted rotation. workingBlock[q] holds
	 * the bucket head of the rotation starting depth positions after q. bhTable has one
	 * bucket-head bit per sorted position, plus room for sentinels.
	 */
	private int[] permuteMapping;
	private int[] workingBlock;
	private int[] bhTable;
	
	/**
	 * Only ever grows, so a large block keeps its buffers for later calls.
	 */
	private int maxBlockSize      = 0;
	private int maxSymbolSize     = 0;
	
	/**
	 * Counts per dense symbol, then turned into bucket start offsets. The extra slot takes the
	 * running total.
	 */
	private int[] symbolFreq     = new int[MAX_SYMBOL_SIZE + 1];
	
	private char[] mftMapping     = new char[INITIAL_MAX_BLOCK];
    
    /**
     * Set by encodeSparse and read by encode to find the bitmap bytes to write.
     */
    private int writePos;
    
 
	protected void ensureCapacity(SymbolArray s) {
		if (s.length() > maxBlockSize)
			allocBlockBuffer(s.length());
	}
	
    
	private void allocBlockBuffer(int i) {
		maxBlockSize = i;
		permuteMapping = new int[maxBlockSize];
		workingBlock   = new int[maxBlockSize];
        bhTable        = new int[3 + maxBlockSize / 32];
	}
	
	private final int min(int a, int b) { 
		return (a< b) ? a : b; 
	}
    
	private final void swapMapping(int a, int b) {
		int t      = permuteMapping[a];
		permuteMapping[a] = permuteMapping[b];
		permuteMapping[b] = t;
	}
	/**
	 * Swaps n consecutive entries starting at p1 with those starting at p2. quicksort uses it to
	 * move runs of equal keys into the middle.
	 */
	private final void swapArrayMapping(int zzp1, int zzp2, int zzn) {
		int yyp1 = (zzp1);
		int yyp2 = (zzp2);
		int yyn = (zzn);
		while (yyn > 0) {
			swapMapping(yyp1, yyp2);
			yyp1++;
			yyp2++;
			yyn--;
		}
	}
	
	/**
	 * Sorts permuteMapping[lo..hi] inclusive by workingBlock key, with a stride-4 pass first and
	 * then a stride-1 pass that finishes the order.
	 */
	private final void insertionSort(int lo, int hi) {
		int j, ch; 
		if(lo==hi) return;
		if (hi-lo > 3) {
			for (int i = hi-4; i >= lo; i--) {
				int m = permuteMapping[i];
				ch  = workingBlock[m];
				for (j = i+4; j <= hi && ch > workingBlock[permuteMapping[j]]; j += 4) 
					permuteMapping[j-4] = permuteMapping[j];
				permuteMapping[j-4] = m;
			}
		}
		for (int i = hi-1; i >= lo; i--) {
			int m = permuteMapping[i];
			ch  = workingBlock[m];
			for (j = i+1; j <= hi && ch > workingBlock[permuteMapping[j]]; j ++) 
				permuteMapping[j-1] = permuteMapping[j];
			permuteMapping[j-1] = m;
		}
	}
    /**
     * Three-way partition: keys equal to the pivot gather at both ends, then move to the middle.
     * Only the less and greater parts are pushed, because equal keys need no further sorting in
     * this phase.
     */
    private final void quicksort(int loSt, int hiSt) 
	{
		int    unLo, unHi, ltLo, gtHi, n, m;
		int    sp, lo, hi; 
        int    med, r, r3;
		
		r = 0;
		sp = 0;
		stackLo[sp] = loSt;
		stackHi[sp] = hiSt;
		sp++;
		
		while (sp > 0) {
			sp--;
			lo = stackLo[sp]; 
			hi = stackHi[sp];
			if (hi - lo < QSORT_SMALL_THRESH) {
				insertionSort(lo, hi); 
				continue;
			}
			/*--
			 Random partitioning: the pivot is picked
			 pseudo-randomly among lo, middle and hi.
			 --*/
			r = ((r * 7621) + 1) % 32768;
			r3 = r % 3;
			if (r3 == 0) 
				med = workingBlock[permuteMapping[lo]]; 
			else
			if (r3 == 1) 
				med = workingBlock[permuteMapping[(lo+hi)>>1]]; 
			else 
				med = workingBlock[permuteMapping[hi]]; 
			
			unLo = ltLo = lo;
			unHi = gtHi = hi;
			
			while (true) {
				while (unLo <= unHi) {
					n = workingBlock[permuteMapping[unLo]] - med;
					if (n == 0) {
						swapMapping(unLo, ltLo);
						ltLo++; unLo++; continue;
					};
					if (n >  0) break;
					unLo++;
				}
				while (unLo <= unHi) {
					n = workingBlock[permuteMapping[unHi]] - med;
					if (n == 0) {
						swapMapping(unHi, gtHi);
						gtHi--; unHi--; continue;
					};
					if (n <  0) break;
					unHi--;
				}
				if (unLo > unHi) break;
				swapMapping(unLo, unHi); 
				unLo++; unHi--;
			}
			
			// Crossed equal runs mean every key equals the pivot, so the range is already in
			// order.
			if (gtHi < ltLo) continue;
			
			n = min(ltLo-lo, unLo-ltLo); 
			swapArrayMapping(lo, unLo-n, n);
			m = min(hi-gtHi, gtHi-unHi); 
			swapArrayMapping(unLo, hi-m+1, m);
			
			// Example: lo=0, hi=9, ltLo=2, unLo=5, unHi=4, gtHi=7. Two equal entries are swapped
			// in from each end, giving less 0..2 (n=2), equal 3..6 and greater 7..9 (m=7).
			n = lo + unLo - ltLo - 1; 
			m = hi - (gtHi - unHi) + 1;

			if (n - lo > hi - m) {
				stackLo[sp] = lo;   stackHi[sp] = n;   sp++;
				stackLo[sp] = m;    stackHi[sp] = hi;  sp++;
			} else {
				stackLo[sp] = m;    stackHi[sp] = hi;  sp++;
				stackLo[sp] = lo;   stackHi[sp] = n;   sp++;
			}
		}
	}
    private final void SET_BH(int zz) {
		bhTable[zz >> 5] |= (1 << (zz & 31)); 
	}
    private final void CLEAR_BH(int zz) {
        bhTable[zz >> 5] &= ~(1 << (zz & 31)); 
    }
    private final boolean ISSET_BH(int zz) {
		return (bhTable[zz >> 5] & (1<< (zz & 31))) != 0; 
	}
    /**
     * Word-at-a-time skipping is only valid from a multiple of 32, so the scans step bit by bit
     * until they reach one.
     */
    private final boolean ISUNALIGNED_BH(int zz) {
		return(zz & 0x01f) != 0;
	}
    private final int WORD_BH(int zz) { 
		return bhTable[zz >> 5]; 
	}
    
	/**
	 * Prefix-doubling sort of cyclic rotations. It first buckets the rotations by dense first
	 * symbol. Each phase then re-sorts every bucket that holds more than one rotation, by the
	 * bucket of the rotation depth positions later, and marks the new bucket heads.
	 */
	private final void blocksort(char[] block, int length, int symbolCount) {
		int i, j, k, l, r, cc, cc1;
		int nNotDone;
		int depth;
		
	    /*-- set up the symbol frequency table --*/
	    for (i = 0; i < symbolCount + 1; i++)
	        symbolFreq[i] = 0;
	    // Counting sort: the running sums give bucket ends, and decrementing fills each bucket
	    // from the back. With dense symbols [1,0,1], the counts [1,2] become [1,3], and
	    // permuteMapping becomes [1,2,0]. symbolFreq is left as the starts [0,1].
	    for (i = 0; i < length; i++)
	    	symbolFreq[sparseMapping[block[i]]]++;
	    for (i = 1; i < symbolCount + 1; i++)
	    	symbolFreq[i] += symbolFreq[i-1];
	    for (i = 0; i < length; i++) {
	        int symbol = sparseMapping[block[i]];
	        j = symbolFreq[symbol]-1;
	        symbolFreq[symbol] = j;
	        permuteMapping[j] = i;
	    }

	    
	    int nBhtab = 2 + (length / 32);
	    for (i = 0; i < nBhtab; i++) 
			bhTable[i] = 0;
	    for (i = 0; i < symbolCount; i++) 
			SET_BH(symbolFreq[i]);
	    
	    /*-- Set sentinel bits for block-end detection --*/
	    for (i = 0; i < 32; i++) {
	        // Alternating set and clear bits past the end stop both scanning loops within a step,
	        // so l or r reaches length and the phase ends.
	        SET_BH(length + 2*i);
	        CLEAR_BH(length + 2*i + 1);
	    }
	    
	    /*-- the log(N) sorting phases --*/
	    depth = 1;
	    do {
	        j = 0;
	        // j tracks the head of the bucket holding sorted index i. That head is stored for the
	        // rotation depth positions earlier, wrapping below zero.
	        for (i = 0; i < length; i++) {
	            if (ISSET_BH(i))    j = i;
                k = permuteMapping[i] - depth;
                if (k < 0) k += length;
                workingBlock[k] = j;
	        }
	        nNotDone = 0;
	        r = -1;
	        while (true) {
	            /*-- find the next non-singleton bucket --*/
	            k = r + 1;
	            while (ISSET_BH(k) && ISUNALIGNED_BH(k)) k++;
	            if (ISSET_BH(k)) {
	                while (WORD_BH(k) == 0xffffffff) k += 32;
	                while (ISSET_BH(k)) k++;
	            }
	            // A run of set bits is a string of one-element buckets. The last set bit before a
	            // clear bit heads a bucket with at least two entries.
	            l = k - 1;
	            if (l >= length) 
					break;
	            
	            while (!ISSET_BH(k) && ISUNALIGNED_BH(k)) k++;
	            if (!ISSET_BH(k)) {
	                while (WORD_BH(k) == 0x00000000) k += 32;
	                while (!ISSET_BH(k)) k++;
	            }
	            r = k - 1;
	            if (r >= length) break;
	            
	            // After sorting, a head bit is set wherever the key changes, which splits the
	            // bucket by the doubled prefix.
	            if (r > l) {
	                nNotDone += (r - l + 1);
	                quicksort(l, r);
	                cc = -1;
	                for (i = l; i <= r; i++) {
						cc1 = workingBlock[permuteMapping[i]];
						if (cc != cc1) { SET_BH(i);  cc = cc1;  };
					}
	            }
	        }
	        
	        depth *= 2;
	    } while (depth <= length && nNotDone != 0);
	}

	/**
	 * Returns the number of distinct symbols. Dense numbers follow ascending char value. The
	 * bitmap has one bit per char value and is then stored as a tree in which each mask byte flags
	 * the nonzero groups below it.
	 */
	private int encodeSparse(char[] srcSymbols, int length) {
		for (int i=0; i<MAX_SYMBOL_SIZE; i++)
			sparseMapping[i]=0;
		for (int i=0; i<length; i++)
			sparseMapping[srcSymbols[i]]=1;
		/*
		 * Create the mapping for symbols occurring in the block
		 */
		char symbolCount=0;
		for (int i=0; i<MAX_SYMBOL_SIZE; i+=8) {
			byte bitmap=0;
			if (sparseMapping[i+0]!=0) {
				sparseMapping[i+0]= symbolCount++;
				bitmap |= 1;
			}
			if (sparseMapping[i+1]!=0) {
				sparseMapping[i+1]= symbolCount++;
				bitmap |= 2;
			}
			if (sparseMapping[i+2]!=0) {
				sparseMapping[i+2]= symbolCount++;
				bitmap |= 4;
			}
			if (sparseMapping[i+3]!=0) {
				sparseMapping[i+3]= symbolCount++;
				bitmap |= 8;
			}
			if (sparseMapping[i+4]!=0) {
				sparseMapping[i+4]= symbolCount++;
				bitmap |= 16;
			}
			if (sparseMapping[i+5]!=0) {
				sparseMapping[i+5]= symbolCount++;
				bitmap |= 32;
			}
			if (sparseMapping[i+6]!=0) {
				sparseMapping[i+6]= symbolCount++;
				bitmap |= 64;
			}
			if (sparseMapping[i+7]!=0) {
				sparseMapping[i+7]= symbolCount++;
				bitmap |= 128;
			}
			symbolBitmap[i>>3] = bitmap;
		}
		
		/*
		 * Compress the symbol bitmap
		 */
		writePos=MAX_SPARSE_BITMAP_SIZE;
		int readPos=SYMBOL_BITMAP_SIZE;
		byte level0=0, level1=0, level2=0, level3=0;
		   
		// Writing backwards puts every mask before the children it describes. With only char 65
		// present, the bytes read forward are 01 01 02 01 02, then 00 for the empty upper half.
		while (readPos>0) {
			readPos-=8;
			
			//l0
			if (symbolBitmap[readPos+7]!=0) { level0|=128; sparseBitmap[--writePos]=symbolBitmap[readPos+7]; }
			if (symbolBitmap[readPos+6]!=0) { level0|=64; sparseBitmap[--writePos]=symbolBitmap[readPos+6]; }
			if (symbolBitmap[readPos+5]!=0) { level0|=32; sparseBitmap[--writePos]=symbolBitmap[readPos+5]; }
			if (symbolBitmap[readPos+4]!=0) { level0|=16; sparseBitmap[--writePos]=symbolBitmap[readPos+4]; }
			if (symbolBitmap[readPos+3]!=0) { level0|=8; sparseBitmap[--writePos]=symbolBitmap[readPos+3]; }
			if (symbolBitmap[readPos+2]!=0) { level0|=4; sparseBitmap[--writePos]=symbolBitmap[readPos+2]; }
			if (symbolBitmap[readPos+1]!=0) { level0|=2; sparseBitmap[--writePos]=symbolBitmap[readPos+1]; }
			if (symbolBitmap[readPos+0]!=0) { level0|=1; sparseBitmap[--writePos]=symbolBitmap[readPos+0]; }
			
			if (level0 != 0) {
				sparseBitmap[--writePos] = level0;
				//l1
				level1 |= (1 << ((readPos >> 3) & 7));
				level0 = 0;
			}
			
			if ((readPos & 63) != 0) continue;
			
			if (level1 != 0) {
				sparseBitmap[--writePos] = level1;
				//l2
				level2 |= (1 << ((readPos >> 6) & 7));
				level1 = 0;
			}
			
			if ((readPos & 511) != 0) continue;
					
			if (level2 != 0) {
				sparseBitmap[--writePos] = level2;
				//l3
				level3 |= (1 << ((readPos >> 9) & 7));
				level2=0;
			}
			
			// A top-level byte is written for each 4096 bitmap bytes, so there are always exactly
			// two, one for each half of the char range.
			if ((readPos & 4095) != 0) continue;

			// top level byte is always written
			sparseBitmap[--writePos] = level3;
			
			level3=0;
		}
	 	
		return symbolCount;
	}

	
	public void encode(SymbolArray src, OutputStream out) throws IOException {
		ensureCapacity(src);
		// Passed unchanged to every writeSkewedGolomb call.
		int base=7;
		OutputBitStream obs = new OutputBitStream(out);
		int length = src.length();
		int symbolCount=encodeSparse(src.symbols(), src.length());
		
		blocksort(src.symbols(), length, symbolCount);
		
		/* write header data */ 
		obs.writeInt(length, 32);				//Block length
        // Header: block length in 32 bits and distinct symbol count in 16 bits. The dense numbers
        // are decoded against the bitmap written after the codes.
        obs.writeInt(symbolCount, 16);
        /* Reset MTF mapping */
        for (char i = 0; i < symbolCount; i++)
            mftMapping[i] = i;
        
        char[] srcSymbols=src.symbols();
        int firstPtr=0, pos, ch, value, count=0, current, tmp;
        for (int i=0; i<length; i++) {
            /* Get original char */
        	pos = permuteMapping[i] - 1;
            // Records the sorted index whose rotation starts at position 1, whose output symbol is
            // the block's first symbol.
            if (pos == 0) firstPtr = i;
            if (pos < 0) pos += length;
            value = sparseMapping[srcSymbols[pos]];
            
            /* Look for new index in MTF mapping */
            if (mftMapping[0] == value)
            	ch=0;
            else
            	if (mftMapping[1] == value) {
            		// swap the first two entries
            		ch=1;
            		mftMapping[1] = mftMapping[0];
            		mftMapping[0] = (char) value;
            	}
            	else {
            		// linear search, shifting entries up; the symbol moves to index 1
            		ch=2;
            		current = mftMapping[ch];
            		mftMapping[2] = mftMapping[1];
            		while (value != current) { 
            			tmp = current;
            			current = mftMapping[++ch];
            			mftMapping[ch] = (char) tmp; 
            		}
            		mftMapping[1] = (char) current;
            	}
             
            
            // Runs of zero indices are run-length coded, other indices are written as index+1
            if (ch==0) count++;
    		else {
            	if (count>0) {
            		count--;
            		while (true) {
						obs.writeSkewedGolomb(count%2, base);
            	    	if (count<2) {
            	    		count = 0;
            	    		break;
            	    	}
            	    	count = (count - 2)/2;
            	    }
            	}
    			obs.writeSkewedGolomb(ch+1, base);
    		}
        }
        
    	// Flushes a run of zeros that reaches the end of the block.
    	if (count>0) {
    		count--;
    		while (true) {
    	    	obs.writeSkewedGolomb(count%2, base);
    	    	if (count<2) {
    	    		count = 0;
    	    		break;
    	    	}
    	    	count = (count - 2)/2;
    	    }
    	}
        
        // The bitmap tree follows the symbol codes as whole bytes.
        for (int i=writePos; i<MAX_SPARSE_BITMAP_SIZE; i++)
        	obs.writeInt(sparseBitmap[i], 8);
        
        /* write the final block header information */
		obs.writeInt(firstPtr, 32);
		
		// Aligning and flushing makes every pending bit reach out before returning, because the
		// stream object is local to this call.
		obs.align();
		obs.flush();
	}
}
