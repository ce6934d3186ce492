package m2.core.util.coder.symbol;

import m2.core.util.container.ReversibleByteArray;
import m2.core.util.container.SymbolArray;

/**
 * <p>
 * 排列编码器<br>
 * 在 {@link #encode} 之外提供 {@link #permuteEncode} 的编码方式
 * </p>
 *
 *
 */
public abstract class SymbolPermuteEncoder extends SymbolEncoder {


    /**
     * 排列编码<br>
     * 将 src 编码，结果写入辅助输出容器，完成后执行 {@code mark}
     *
     * @param src 输入的符号数组
     * @param auxOut 辅助输出容器
     */
    public void permuteEncode(SymbolArray src, ReversibleByteArray auxOut) {
        // The result goes only to auxOut and no symbol array is returned. As in encode, mark runs
        // once, after the logic.
        ensureCapacity(src);  // 扩容

        encodePermuteLogic(src, auxOut);

        auxOut.mark();
    }


    /**
     * 排列编码 {@link #permuteEncode(SymbolArray, ReversibleByteArray)} 的方法逻辑
     *
     * @param src 输入的符号数组
     * @param auxOut 辅助输出容器
     */
    protected abstract void encodePermuteLogic(SymbolArray src, ReversibleByteArray auxOut);

}
