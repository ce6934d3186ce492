/*
 * Splits each 16-bit symbol into a high and a low byte, then renumbers the byte values that occur
 * into a dense range starting at 0. The output alphabet is therefore only as large as the number
 * of distinct bytes present. The table sparseMapping is reused on every call: first as presence
 * flags, then overwritten in place with dense indexes that the split bytes are passed through. The
 * set of present values goes to the auxiliary output as a two-level bitmap, which the sparse
 * decoder reads to invert the table.
 */
package m2.core.util.coder.symbol;

import m2.core.util.container.ReversibleByteArray;
import m2.core.util.container.SymbolArray;

/**
 * <p>
 * 稀疏替换编码<br>
 * 一个单词 16 bit，文本中出现的总数量一般远少于理论所有单词集 {@code 65536}<br>
 * 实际上出现的这些单词的范围也会少于所有单词集<br>
 * 稀疏替换编码方法，碾除文本中未出现的字节，对其空缺处后方的其他字节向前紧凑，并记录原本位置
 * </p>
 * <p>
 * 最大单词数量 {@link #CUT_SYMBOL_SIZE} 为 {@code 256}<br>
 * 出现的每个单词在每个字节处的位置用 1 个 bit 记录，一共 {@link #MAX_SPARSE_BITMAP_SIZE} 个字节<br>
 * 故若所有单词均出现，则此策略无效
 * </p>
 *
 *
 */
public class SymbolCutSparseEncoder extends SymbolEncoder {

    /** 折断的单词总数量 */
    @SuppressWarnings("checkstyle:MemberName")
    private static final int CUT_SYMBOL_SIZE = 256;

    /** {@link #symbolBitmap} 的数组长度 */
    @SuppressWarnings("checkstyle:MemberName")
    private static final int SYMBOL_BITMAP_SIZE = CUT_SYMBOL_SIZE / 8;

    /** {@link #sparseBitmap} 的最大数组长度 */
    @SuppressWarnings("checkstyle:MemberName")
    private static final int MAX_SPARSE_BITMAP_SIZE = CUT_SYMBOL_SIZE / 8  // 记录空缺字节位置的元数据
            + CUT_SYMBOL_SIZE / 64;  // 记录元数据所在地址的元数据（用于将地址落实到 byte）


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
    public SymbolCutSparseEncoder() {
        super();

        symbolBitmap = new byte[SYMBOL_BITMAP_SIZE];

        sparseMapping = new char[CUT_SYMBOL_SIZE];
        sparseBitmap = new byte[MAX_SPARSE_BITMAP_SIZE];
    }


    @Override
    protected void ensureCapacity(SymbolArray src) {}


    @Override
    protected SymbolArray encodeLogic(SymbolArray src, ReversibleByteArray auxOut) {


        final int length = src.length();
        final char[] srcSymbols = src.symbols();

        // Each input symbol yields two bytes, so the output is twice as long.
        final SymbolArray dst = new SymbolArray(length * 2);
        final char[] dstSymbols = dst.symbols();

        {
            // The table is a field kept between calls, so flags left by the previous input must be
            // cleared first.
            for (int i = 0; i < CUT_SYMBOL_SIZE; i++) {
                sparseMapping[i] = 0;  // 初始化标识单词未出现
            }

            // With reorder, all high bytes fill the first half and all low bytes the second;
            // otherwise pairs are interleaved high, low.
            boolean reorder = (getOption("reorder") == Boolean.TRUE);
            if (reorder) {
                for (int i = 0; i < length; i++) {
                    final char lo = (char) (srcSymbols[i] & 0x00ff);
                    final char hi = (char) ((srcSymbols[i] & 0xff00) >>> 8);

                    dstSymbols[i] = hi;
                    dstSymbols[length + i] = lo;

                    sparseMapping[hi] = 1;  // 后面用于统计唯一字数
                    sparseMapping[lo] = 1;  // 后面用于统计唯一字数
                }
            } else {
                int j = 0;
                for (int i = 0; i < length; i++) {
                    final char lo = (char) (srcSymbols[i] & 0x00ff);
                    final char hi = (char) ((srcSymbols[i] & 0xff00) >>> 8);

                    dstSymbols[j++] = hi;
                    dstSymbols[j++] = lo;

                    sparseMapping[hi] = 1;  // 后面用于统计唯一字数
                    sparseMapping[lo] = 1;  // 后面用于统计唯一字数
                }
            }
        }

        // Counts distinct byte values, at most 256.
        char symbolCount = 0;  // 不重复单词的累计数量
        {
            byte bitmap;  // 用单个 byte 的比特位表示 8 个单词的存在情况
            // Scanning values upward assigns indexes in ascending byte-value order and records one
            // presence byte per eight values. Overwriting in place works because each entry is
            // tested once, just before its own rewrite. If only 65 and 98 occur, they become 0 and
            // 1, with symbolBitmap[8] = 0x02 and symbolBitmap[12] = 0x04.
            for (int i = 0; i < CUT_SYMBOL_SIZE; i += 8) {
                bitmap = 0;

                if (sparseMapping[i + 0] != 0) {
                    sparseMapping[i + 0] = symbolCount++;
                    bitmap |= 0x01;
                }
                if (sparseMapping[i + 1] != 0) {
                    sparseMapping[i + 1] = symbolCount++;
                    bitmap |= 0x02;
                }
                if (sparseMapping[i + 2] != 0) {
                    sparseMapping[i + 2] = symbolCount++;
                    bitmap |= 0x04;
                }
                if (sparseMapping[i + 3] != 0) {
                    sparseMapping[i + 3] = symbolCount++;
                    bitmap |= 0x08;
                }
                if (sparseMapping[i + 4] != 0) {
                    sparseMapping[i + 4] = symbolCount++;
                    bitmap |= 0x10;
                }
                if (sparseMapping[i + 5] != 0) {
                    sparseMapping[i + 5] = symbolCount++;
                    bitmap |= 0x20;
                }
                if (sparseMapping[i + 6] != 0) {
                    sparseMapping[i + 6] = symbolCount++;
                    bitmap |= 0x40;
                }
                if (sparseMapping[i + 7] != 0) {
                    sparseMapping[i + 7] = symbolCount++;
                    bitmap |= 0x80;
                }

                // i >> 3 turns the first value of the run into its byte index, 0 to 31.
                symbolBitmap[i >> 3] = bitmap;
            }
        }

        {
            // After this pass every output entry lies in 0 to symbolCount - 1.
            for (int i = 0; i < length * 2; i++) {
                dstSymbols[i] = sparseMapping[dstSymbols[i]];
            }
        }

        {
            // Writes from the end toward the start so each group header can come before its bytes
            // without counting them first. Read forward, each group of 64 values is a header byte
            // followed by its non-zero bitmap bytes in ascending order. For 65 and 98 alone that
            // is 00 11 02 04 00 00; all 36 bytes are used only when none of the 32 bitmap bytes is
            // zero.
            int writePos = MAX_SPARSE_BITMAP_SIZE;  // 从尾往头写入
            int readPos = SYMBOL_BITMAP_SIZE;  // 从尾往头读取
            byte bitmap64 = 0;  // 用单个 byte 的比特位表示 64 个单词中各组 8 个单词的 bitmap 是否存在
            // Runs four times, for groups 3 down to 0, eight bitmap bytes each.
            while (readPos > 0) {
                readPos -= 8;

                // All-zero bitmap bytes are left out; the clear header bit tells the decoder to
                // skip those eight values.
                if (symbolBitmap[readPos + 7] != 0) {
                    sparseBitmap[--writePos] = symbolBitmap[readPos + 7];
                    bitmap64 |= 0x80;
                }
                if (symbolBitmap[readPos + 6] != 0) {
                    sparseBitmap[--writePos] = symbolBitmap[readPos + 6];
                    bitmap64 |= 0x40;
                }
                if (symbolBitmap[readPos + 5] != 0) {
                    sparseBitmap[--writePos] = symbolBitmap[readPos + 5];
                    bitmap64 |= 0x20;
                }
                if (symbolBitmap[readPos + 4] != 0) {
                    sparseBitmap[--writePos] = symbolBitmap[readPos + 4];
                    bitmap64 |= 0x10;
                }
                if (symbolBitmap[readPos + 3] != 0) {
                    sparseBitmap[--writePos] = symbolBitmap[readPos + 3];
                    bitmap64 |= 0x08;
                }
                if (symbolBitmap[readPos + 2] != 0) {
                    sparseBitmap[--writePos] = symbolBitmap[readPos + 2];
                    bitmap64 |= 0x04;
                }
                if (symbolBitmap[readPos + 1] != 0) {
                    sparseBitmap[--writePos] = symbolBitmap[readPos + 1];
                    bitmap64 |= 0x02;
                }
                if (symbolBitmap[readPos + 0] != 0) {
                    sparseBitmap[--writePos] = symbolBitmap[readPos + 0];
                    bitmap64 |= 0x01;
                }

                // The header is written even when it is zero, so exactly four headers appear.
                sparseBitmap[--writePos] = bitmap64;
                bitmap64 = 0;  // 每 64 个单词写入一次 index
            }

            // Only the filled tail of the buffer is written.
            auxOut.write(sparseBitmap, writePos, MAX_SPARSE_BITMAP_SIZE - writePos);
        }

        // Records the dense alphabet size on the output.
        dst.setSymbolCount(symbolCount);
        return dst;
    }

}
