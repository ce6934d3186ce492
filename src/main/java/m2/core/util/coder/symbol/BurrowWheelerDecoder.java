/*
 * Inverts the block-sorting permutation made by BurrowWheelerEncoder, using a start pointer read
 * from a side stream. decodeLogic writes the result into a new array, and decodePermuteLogic
 * rewrites src in place. Both go through decodeBwt, which counts symbols, turns the counts into
 * start offsets, builds permuteMapping and follows it from the pointer. The work arrays are fields
 * sized by the constructor and grown by ensureCapacity.
 */
package m2.core.util.coder.symbol;

import aiur.forge.io.FastBufferedInputStream;
import aiur.forge.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;

import m2.core.util.container.SymbolArray;

public class BurrowWheelerDecoder extends SymbolPermuteDecoder {

	private static final int INITIAL_MAX_BLOCK = 65536;
	private static final int INITIAL_MAX_SYMBOL = 256;

	private int maxBlockSize = 0;

    private int[] permuteMapping;

	private int maxSymbolSize = 0;

    /**
     * Sized symbolCount + 1 in allocSymbolBuffer, although decodeBwt uses only the first
     * symbolCount entries.
     */
    private int[] symbolFreq; // used as intermediate in decode
    
    public BurrowWheelerDecoder() {
    	this(INITIAL_MAX_BLOCK, INITIAL_MAX_SYMBOL);
    }

	public BurrowWheelerDecoder(int maxBlock, int maxSymbol) {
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
    }
    
    private void allocSymbolBuffer(int size) {
        maxSymbolSize = size;
        symbolFreq = new int[size + 1];
    }
    
    /**
     * Requires permuteMapping to hold at least length entries and symbolFreq at least symbolCount
     * entries, which ensureCapacity provides.
     */
    private void decodeBwt(char[] src, char[] dst, int length,
    		int symbolCount, InputStream auxIn) throws IOException {
    	
        for (int i = 0; i < symbolCount; i++) {
            symbolFreq[i] = 0;
        }
        
        // Checks each symbol before it is used as an index, so a corrupt block fails with an
        // IOException rather than an index error.
        for (int i = 0; i < length; i++) {
            if (src[i] >= symbolCount) {
                throw new IOException("invalid symbol : " + (int) src[i]);
            }
            symbolFreq[src[i]]++;
        }

        // Exclusive prefix sum: counts {2,1,3} become start offsets {0,2,3}.
        int sum = 0, tmp;
        for (int i = 0; i < symbolCount; i++) {
            tmp = sum;
            sum += symbolFreq[i];
            symbolFreq[i] = tmp;
        }
        
        // Assigns each symbol's slots in ascending source position, so equal symbols keep their
        // order and the chain stays correct.
        for (int i = 0; i < length; i++) {
            int index = src[i];
            permuteMapping[symbolFreq[index]] = i;
            symbolFreq[index]++;
        }

        int i = ByteUtil.readInt(auxIn);
        
        if (i >= length || i < 0) {
            throw new IOException("invalid first pointer : " + i);
        }

        // Each step outputs the symbol at i and jumps to the next position, so exactly length
        // symbols are written.
        for (int j = 0; j < length; j++) {
            dst[j] = src[i];
            i = permuteMapping[i];
        }
    }

	@Override
	protected SymbolArray decodeLogic(SymbolArray src, FastBufferedInputStream auxIn) throws IOException {
		int length = src.length();
		SymbolArray dst = new SymbolArray(length);
		
        decodeBwt(src.symbols(), dst.symbols(), length,
        		 src.getSymbolCount(),
                 auxIn);
        dst.setSymbolCount(src.getSymbolCount());
		return dst;
	}

	@Override
	protected void decodePermuteLogic(SymbolArray src, InputStream auxIn) throws IOException {
		int length = src.length();
		
		// The chain walk reads src at arbitrary positions while the output overwrites it, so it
		// reads from a copy.
		char[] copy = new char[length];
		
		System.arraycopy(src.symbols(), 0, copy, 0, length);
		
        decodeBwt(copy, src.symbols(), length, 
        		src.getSymbolCount(),
                auxIn);
		
	}

}
