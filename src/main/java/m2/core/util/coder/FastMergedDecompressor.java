/*
 * Decodes one block whose bit stream holds three parts in order: a skewed-Golomb coded stream of
 * runs and recency-list indices, a hierarchical bitmap of the char values in use, and a 32-bit
 * start pointer. decode first rebuilds the permuted block as dense symbol indices in buffer and
 * counts each index in symbolFreq. It then turns those counts into sorted start offsets to fill
 * permuteMapping. After reading the bitmap into sparseMapping and the pointer, it follows the
 * permuteMapping chain, as BurrowWheelerDecoder does, and writes the real char values. The work
 * arrays are fields that are kept and reused across calls.
 */
package m2.core.util.coder;

import aiur.forge.io.FastBufferedInputStream;
import aiur.forge.io.InputBitStream;

import java.io.IOException;

import m2.core.util.container.SymbolArray;

public class FastMergedDecompressor implements Decompressor {
    
    private static final int INITIAL_MAX_BLOCK = 65536;
    private static final int INITIAL_MAX_SYMBOL = 256;
    
    private int maxBlockSize = 0;
    
    /**
     * For each sorted position, the position in buffer it came from; this is the chain the final
     * loop of decode follows.
     */
    private int[] permuteMapping;

    private int maxSymbolSize = 0;

    /**
     * Holds the count of each dense index during the first pass, then each index's first sorted
     * position.
     */
    private int[] symbolFreq = new int[INITIAL_MAX_BLOCK];

    /**
     * The permuted block as dense symbol indices, before the chain walk and the sparseMapping
     * lookup.
     */
    private char[] buffer;

    /**
     * Recency list of dense symbol indices; index 0 is the symbol that runs repeat, and decode
     * resets it to 0..symbolCount-1 for every block.
     */
    private char[] mftMapping = new char[INITIAL_MAX_BLOCK];
    
    /**
     * Points at the same array as mftMapping, so decodeSparse overwrites the recency list and may
     * run only after that pass is finished with it.
     */
    private char[] sparseMapping = mftMapping;
    
    /**
     * Only grows, so a smaller block reuses the arrays left by an earlier call.
     */
    private void allocBlockBuffer(int size) {
        if (size > maxBlockSize) {
            maxBlockSize = size;
            permuteMapping = new int[size];
            buffer = new char[size];
        }
    }
    
    private void allocSymbolBuffer(int size) {
        maxSymbolSize = size;
        symbolFreq = new int[size + 1];
    }
    
    /**
     * Reads a four-level bitmap and lists the used values in ascending order: two top bitmaps of
     * eight bits, each bit covering 4096 values, then levels of 512, 64 and 8, then single values;
     * a clear bit skips p past its whole range. For example, with only 65 and 66 present the path
     * is bit 0, bit 0, bit 1, bit 0, then bits 1 and 2, giving sparseMapping = {65, 66}.
     */
    private void decodeSparse(InputBitStream auxIn) throws IOException {
        int  symbolCount = 0;
        char p = 0;
     
        for (int b = 0; b < 2; b++) {
            int bitmap32768 = auxIn.readInt(8);

            for (int b1 = 1; b1 < 256; b1 = b1 << 1) {
                if ((bitmap32768 & b1) != 0) {
                    int bitmap4096 = auxIn.readInt(8);
                    
                    for (int b2 = 1; b2 < 256; b2 = b2 << 1) {
                        if ((bitmap4096 & b2) != 0) {
                            int bitmap512 = auxIn.readInt(8);
                            
                            for (int b3 = 1; b3 < 256; b3 = b3 << 1) {
                                if ((bitmap512 & b3) != 0) {
                                    int bitmap64 = auxIn.readInt(8);
                                    
                                    for (int b4 = 1; b4 < 256; b4 = b4 << 1) {
                                        if ((bitmap64 & b4) != 0) {
                                            int bitmap8 = auxIn.readInt(8);

                                            // The lowest bit stands for the lowest of the eight
                                            // values.
                                            if ((bitmap8 & 1) != 0) {
                                                sparseMapping[symbolCount++] = p;
                                            }
                                            p++;
                                            
                                            if ((bitmap8 & 2) != 0) {
                                                sparseMapping[symbolCount++] = p;
                                            }
                                            p++;
                                            
                                            if ((bitmap8 & 4) != 0) {
                                                sparseMapping[symbolCount++] = p;
                                            }
                                            p++;
                                            
                                            if ((bitmap8 & 8) != 0) {
                                                sparseMapping[symbolCount++] = p;
                                            }
                                            p++;
                                            
                                            if ((bitmap8 & 0x10) != 0) {
                                                sparseMapping[symbolCount++] = p;
                                            }
                                            p++;
                                            
                                            if ((bitmap8 & 0x20) != 0) {
                                                sparseMapping[symbolCount++] = p;
                                            }
                                            p++;
                                            
                                            if ((bitmap8 & 0x40) != 0) {
                                                sparseMapping[symbolCount++] = p;
                                            }
                                            p++;
                                            
                                            if ((bitmap8 & 0x80) != 0) {
                                                sparseMapping[symbolCount++] = p;
                                            }
                                            p++;
                                        } else {
                                            p += 8;
                                        }
                                    }
                                } else {
                                    p += 64;
                                }
                            }
                        } else {
                            p += 512;
                        }
                    }
                } else {
                    p += 4096;
                }
            }
        }
        
    }

    @Override
    public SymbolArray decode(FastBufferedInputStream in) throws IOException {
        long position = in.position();
        
        InputBitStream ibs = new InputBitStream(in);
        
        // The header is a 32-bit block length followed by a 16-bit count of dense symbol indices.
        int length = ibs.readInt(32);
        if (length < 0) {
            throw new IOException("invalid block length : " + length);
        }
        allocBlockBuffer(length);
        int symbolCount = ibs.readInt(16);

        SymbolArray dst = new SymbolArray(length);

        char[] d = dst.symbols();

        // Must match the base that was used to write the codes.
        int base = 7;
        
        // The recency list starts as the identity for every block, so blocks do not depend on each
        // other.
        for (char i = 0; i < symbolCount; i++) {
            mftMapping[i] = i;
        }
        for (int i = 0; i < symbolCount; i++) {
            symbolFreq[i] = 0;
        }
        
        int wPos = 0;
        for (int i = 0; i < length;) {
            // A value of 0 or 1 is a run digit; a value of 2 or more names recency-list index ch -
            // 1.
            char ch = (char) ibs.readSkewedGolomb(base);

            if (ch < 2) {
                int ss = -1;
                int N = 1;

                // Bijective base-2 run length: digit 0 adds N, digit 1 adds 2N, and N doubles each
                // time. For example, the digits 0 then 1 give -1 + 1 + 4 = 4, and the increment
                // after the loop makes a run of 5.
                do {
                    if (ch == 0) {
                        ss += 1 * N;
                    } else {
                        ss += 2 * N;
                    }

                    N = N * 2;

                    // Stops reading digits once the run already reaches past the block; ch stays
                    // below 2, so the symbol branch below is skipped.
                    if (i + ss > length) {
                        break;
                    }

                    ch = (char) ibs.readSkewedGolomb(base);
                } while (ch < 2);

                ss++;

                char symbol = mftMapping[0];
                // A run that is too long is cut at the block end.
                int run = Math.min(ss, length - i);

                if (run > 0 && symbol >= symbolCount) {
                    throw new IOException("invalid symbol : " + (int) symbol);
                }

                // A run repeats the front entry and leaves the recency list unchanged.
                while (run-- > 0) {
                    buffer[i++] = symbol;
                    symbolFreq[symbol]++;
                }
            }

            // The i < length test drops a terminating code that arrives after a run has already
            // filled the block.
            if (ch >= 2 && i < length) {
                int symbol = ch - 1;

                if (symbol >= symbolCount) {
                    throw new IOException("invalid symbol : " + symbol);
                }

                char org = mftMapping[symbol];
                buffer[i++] = org;
                symbolFreq[org]++;

                // Index 1 swaps with the front; any deeper index moves to slot 1 and shifts the
                // entries between right. For example, [a,b,c,d] with ch=4 takes d and leaves
                // [a,d,b,c].
                if (symbol == 1) {
                    mftMapping[1] = mftMapping[0];
                    mftMapping[0] = org;
                } else {
                    for (; symbol > 1; symbol--) {
                        mftMapping[symbol] = mftMapping[symbol - 1];
                    }

                    mftMapping[1] = org;
                }
            }
        }
        
        // Exclusive prefix sum: counts {2,1,3} become start offsets {0,2,3}.
        int sum = 0;
        for (int i = 0; i < symbolCount; i++) {
            int tmp = sum;
            sum += symbolFreq[i];
            symbolFreq[i] = tmp;
        }

        // Walking buffer in order fills each symbol's slots in ascending position, which keeps
        // equal symbols in stable order for the chain.
        for (int i = 0; i < length; i++) {
            int index = buffer[i];
            permuteMapping[symbolFreq[index]] = i;
            symbolFreq[index]++;
        }
        
        // Reads after the first pass, because it overwrites the recency list it shares an array
        // with.
        decodeSparse(ibs);

        int i = ibs.readInt(32);

        if (i >= length || i < 0) {
            throw new IOException("invalid first pointer : " + i);
        }
        
        for (int j = 0; j < length; j++) {
            // buffer holds dense indices, and sparseMapping turns each one into its real char
            // value.
            d[j] = sparseMapping[buffer[i]];
            i = permuteMapping[i];
        }

        ibs.align();
        ibs.flush();
        
        // Moves in to just after the last consumed bit, rounding a partial byte up (13 bits read
        // gives 2 bytes), so the next reader starts at the next block.
        in.position(position + (ibs.readBits() + 7) / 8);
        
        return dst;
    }

}
