package m2.core.util.coder.symbol;

import java.io.IOException;
import java.io.InputStream;

import m2.core.util.container.SymbolArray;

/**
 * <p>
 * 排列解码器<br>
 * 在 {@link #decode} 之外提供 {@link #permuteDecode} 的解码方式
 * </p>
 *
 *
 */
public abstract class SymbolPermuteDecoder extends SymbolDecoder {


    /**
     * 排列解码<br>
     * 将辅助字节流中的负载解码至 src 中
     *
     * @param src 接收解码结果的符号数组
     * @param auxIn 辅助输入字节流
     * @throws IOException 读取有关的异常
     */
    public void permuteDecode(SymbolArray src, InputStream auxIn) throws IOException {
        // Unlike decode, the result is written into src itself and nothing is returned, so
        // capacity is checked on src first.
        ensureCapacity(src);  // 扩容

        decodePermuteLogic(src, auxIn);
    }


    /**
     * 排列解码 {@link #permuteDecode(SymbolArray, InputStream)} 的方法逻辑
     *
     * @param src 接收解码结果的符号数组
     * @param auxIn 辅助输入字节流
     * @throws IOException 读取有关的异常
     */
    protected abstract void decodePermuteLogic(SymbolArray src, InputStream auxIn) throws IOException;

}
