package m2.core.util.coder.symbol;

import m2.core.util.container.ReversibleByteArray;
import m2.core.util.container.SymbolArray;

/**
 * <p>
 * 将文本的每个单词（16 bit） 一分为二：低 8 bit 和高 8 bit<br>
 * 默认编码结果为高低交替排列，如： {@code [高, 低, 高, 低, 高, 低, ...]}<br>
 * 启用 {@code reorder} 选项时，编码结果为两个数组的拼接： {@code [高, 高, ..., 低, 低, ...]}
 * </p>
 *
 *
 */
public class SymbolCutEncoder extends SymbolEncoder {


    @Override
    protected void ensureCapacity(SymbolArray src) {}

    /**
     * Splits each 16-bit symbol into its high and low bytes, e.g. 0x1234 gives 0x12 then 0x34. The
     * output is always twice the input length, and every value is below 256.
     */
    @Override
    protected SymbolArray encodeLogic(SymbolArray src, ReversibleByteArray auxOut) {

        final int length = src.length();
        final char[] srcSymbols = src.symbols();

        final SymbolArray dst = new SymbolArray(length * 2);
        final char[] dstSymbols = dst.symbols();

        char lo;  // 低 8 位
        char hi;  // 高 8 位

        // Only Boolean.TRUE turns reorder on. A missing option or any other value gives the
        // interleaved layout.
        boolean reorder = (getOption("reorder") == Boolean.TRUE);
        if (reorder) {
            for (int i = 0; i < length; i++) {
                // 每次处理 1 个单词
                lo = (char) (srcSymbols[i] & 0x00ff);
                hi = (char) ((srcSymbols[i] & 0xff00) >>> 8);

                dstSymbols[i] = hi;
                dstSymbols[length + i] = lo;
            }

            return dst;
        }

        int j = 0;
        for (int i = 0; i < length; i++) {
            // 每次处理 1 个单词
            lo = (char) (srcSymbols[i] & 0x00ff);
            hi = (char) ((srcSymbols[i] & 0xff00) >>> 8);

            dstSymbols[j++] = hi;
            dstSymbols[j++] = lo;
        }

        return dst;
    }

}
