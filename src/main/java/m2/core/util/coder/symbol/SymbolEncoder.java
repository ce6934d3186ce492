package m2.core.util.coder.symbol;

import m2.core.util.coder.Coder;
import m2.core.util.container.ReversibleByteArray;
import m2.core.util.container.SymbolArray;

/**
 * <p>
 * 编码器：编码逻辑因编码方法而异
 * </p>
 *
 *
 */
public abstract class SymbolEncoder extends Coder {


    /**
     * <p>
     * 编码<br>
     * 编码完成后对辅助输出容器执行 {@code mark}
     * </p>
     *
     * @param src 输入的符号数组
     * @param auxOut 辅助输出容器
     * @return 输出的符号数组
     */
    public SymbolArray encode(SymbolArray src, ReversibleByteArray auxOut) {
        // Capacity is ensured before encodeLogic, so a subclass can size its buffers from src.
        ensureCapacity(src);  // 扩容

        SymbolArray dst = encodeLogic(src, auxOut);  // 编码逻辑

        // mark runs once per call, and only after encodeLogic returns, so it follows every
        // auxiliary byte this call wrote.
        auxOut.mark();

        return dst;
    }


    /**
     * 扩容码：确保编码所需的空间充足
     *
     * @param src 方法逻辑的输入符号数组
     */
    protected abstract void ensureCapacity(SymbolArray src);


    /**
     * 编码 {@link #encode(SymbolArray, ReversibleByteArray)} 的方法逻辑
     *
     * @param src 方法逻辑的输入符号数组
     * @param auxOut 辅助输出容器
     * @return 方法逻辑的输出符号数组
     */
    protected abstract SymbolArray encodeLogic(SymbolArray src, ReversibleByteArray auxOut);

}
