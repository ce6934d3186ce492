package m2.core.util.coder.symbol;

import aiur.forge.io.FastBufferedInputStream;

import java.io.IOException;

import m2.core.util.coder.Coder;
import m2.core.util.container.SymbolArray;

/**
 * <p>
 * 解码器：均受 {@link SymbolEncoder} 对应的编码方法限制
 * </p>
 *
 *
 */
public abstract class SymbolDecoder extends Coder {


    /**
     * <p>
     * 解码
     * </p>
     *
     * @param src 输入的符号数组
     * @param auxIn 辅助输入字节流
     * @return 输出的符号数组
     * @throws IOException 读取有关的异常
     */
    public SymbolArray decode(SymbolArray src, FastBufferedInputStream auxIn) throws IOException {

        // Capacity is ensured before decodeLogic, so a subclass can size its buffers from src.
        ensureCapacity(src);  // 扩容

        // auxIn must be positioned at the bytes the matching encoder wrote, because decodeLogic
        // reads them in that same order.
        return decodeLogic(src, auxIn);  // 解码逻辑
    }


    /**
     * 扩容码：确保编码所需的空间充足
     *
     * @param src 方法逻辑的输入符号数组
     */
    protected abstract void ensureCapacity(SymbolArray src);


    /**
     * 解码 {@link #decode(SymbolArray, FastBufferedInputStream)} 的方法逻辑
     *
     * @param src 方法逻辑的输入符号数组
     * @param auxIn 辅助输入字节流
     * @return 方法逻辑的输出符号数组
     * @throws IOException 读取有关的异常
     */
    protected abstract SymbolArray decodeLogic(SymbolArray src, FastBufferedInputStream auxIn) throws IOException;

}
