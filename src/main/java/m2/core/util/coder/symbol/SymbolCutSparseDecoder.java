/*
 * Reverses the sparse byte substitution of the cut encoder. First it reads the group header from
 * the auxiliary stream and rebuilds a table from each dense index back to the original byte value.
 * Then it joins each pair of mapped bytes into one 16-bit symbol, high byte first. The header must
 * be consumed before any symbol is mapped, because only that first block fills the table. The
 * reorder option chooses interleaved pairs or all high bytes before all low bytes, and it must
 * match the option used when encoding.
 */
package m2.core.util.coder.symbol;

import aiur.forge.io.FastBufferedInputStream;

import java.io.IOException;

import m2.core.util.container.SymbolArray;

/**
 * <p>
 * 稀疏替换解码<br>
 * 这种解码方法用于解析 {@link SymbolCutSparseEncoder} 的编码结果
 * </p>
 *
 */
public class SymbolCutSparseDecoder extends SymbolDecoder {

    /** 折断的单词总数量 */
    @SuppressWarnings("checkstyle:MemberName")
    private static final int CUT_SYMBOL_SIZE = 256;

    /** {@link #symbolBitmap} 的数组长度 */
    @SuppressWarnings("checkstyle:MemberName")
    private static final int SYMBOL_BITMAP_SIZE = CUT_SYMBOL_SIZE / 8;

    /** {@link #sparseBitmap} 的最大数组长度 */
    @SuppressWarnings("checkstyle:MemberName")
    private static final int MAX_SPARSE_BITMAP_SIZE = CUT_SYMBOL_SIZE / 8 + CUT_SYMBOL_SIZE / 64;

    /** 单词集的 bitmap */
    private byte[] symbolBitmap;


    /** 稀疏编码的替换映射 */
    private char[] sparseMapping;

    /** 稀疏编码的 bitmap */
    private byte[] sparseBitmap;


    /**
     * 基本构造函数：初始化一般性数据空间<br>
     * 预估所需最大单词数量进行初始化
     */
    public SymbolCutSparseDecoder() {
        super();

        symbolBitmap = new byte[SYMBOL_BITMAP_SIZE];

        sparseMapping = new char[CUT_SYMBOL_SIZE];
        sparseBitmap = new byte[MAX_SPARSE_BITMAP_SIZE];
    }


    /**
     * Nothing to grow: the constructor already sizes the table for all 256 byte values.
     */
    @Override
    protected void ensureCapacity(SymbolArray src) {}


    @Override
    protected SymbolArray decodeLogic(SymbolArray src, FastBufferedInputStream auxIn) throws IOException {

        {
            // symbolCount is the next dense index to assign. p is the byte value the current bit
            // stands for, and it runs from 0 to 255 across the four groups.
            int symbolCount = 0;  // 不重复单词的累计数量
            char p = 0;  // 当前映射至第几个单词
            int bitmap64;  // 用单个 byte 的比特位表示 64 个单词中各组 8 个单词的 bitmap 是否存在
            int bitmap8;  // 用单个 byte 的比特位表示 8 个单词的存在情况
            for (int b = 0; b < 4; b++) {  // 4 组，每组管 64 个单词
                bitmap64 = auxIn.read();

                // b4 walks the bits 0x01 to 0x80. A set bit means a bitmap byte for that run of
                // eight values follows in the stream, in ascending order.
                for (int b4 = 1; b4 < 256; b4 = b4 << 1) {  // 8 个字节, 每个字节管 8 个单词
                    if ((bitmap64 & b4) != 0) {
                        bitmap8 = auxIn.read();

                        if ((bitmap8 & 0x01) != 0) {
                            // Indexes are handed out in ascending byte-value order, as the encoder
                            // assigns them. For example, with header 00 11 02 04 00 00, value 65
                            // gets index 0 and value 98 gets index 1.
                            sparseMapping[symbolCount++] = p;
                        }
                        p++;
                        if ((bitmap8 & 0x02) != 0) {
                            sparseMapping[symbolCount++] = p;
                        }
                        p++;
                        if ((bitmap8 & 0x04) != 0) {
                            sparseMapping[symbolCount++] = p;
                        }
                        p++;
                        if ((bitmap8 & 0x08) != 0) {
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
                        // A clear header bit stands for eight absent values, so p still moves past
                        // them.
                        p += 8;
                    }
                }
            }

        }

        {
            // Each output symbol takes two input entries; with an odd length the last entry is not
            // read.
            final int length = src.length() / 2;
            final char[] srcSymbols = src.symbols();

            final SymbolArray dst = new SymbolArray(length);
            final char[] dstSymbols = dst.symbols();

            boolean reorder = (getOption("reorder") == Boolean.TRUE);
            if (reorder) {
                for (int i = 0; i < length; i++) {
                    // Input entries must be dense indexes below the count read from the header.
                    // With the table above, indexes 0 and 1 give (65 << 8) | 98 = 0x4162.
                    dstSymbols[i] = (char) (
                            (sparseMapping[srcSymbols[i]] << 8)
                                    | sparseMapping[srcSymbols[length + i]]
                    );
                }

                return dst;
            }

            int j = 0;
            for (int i = 0; i < length; i++) {
                dstSymbols[i] = (char) (
                        (sparseMapping[srcSymbols[j++]] << 8)
                                | sparseMapping[srcSymbols[j++]]
                );
            }

            return dst;
        }

    }

}
