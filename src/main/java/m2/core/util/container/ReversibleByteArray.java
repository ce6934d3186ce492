/*
 * Collects bytes in a growable buffer and records marks, which are buffer offsets taken when
 * mark() is called. The marks split the content into segments. The bytes can then be emitted as
 * written, or with the segment order reversed while the bytes inside each segment keep their
 * order. Since length only grows, mark offsets never decrease.
 */
package m2.core.util.container;

import aiur.forge.util.ArrayUtil;

import java.io.IOException;
import java.io.OutputStream;

public class ReversibleByteArray {
  public static final int DEFAULT_INITIAL_CAPACITY = 16;
  public static final int DEFAULT_INITIAL_MARK_CAPACITY = 8;
  private byte[] array;
  private int numMark; // 从0开始，已经使用的空位
  private int[] mark; // 记录当前写入位置，使得字节流可以逆转
  private int length;

  public ReversibleByteArray() {
    this(DEFAULT_INITIAL_CAPACITY, DEFAULT_INITIAL_MARK_CAPACITY);
  }

  public ReversibleByteArray(int initialCapacity, int markSize) {
    array = new byte[initialCapacity];
    mark = new int[markSize];
    numMark = 0;
    length = 0;
  }

  public byte[] getBytes() {
    byte[] out = new byte[length];
    System.arraycopy(array, 0, out, 0, length);
    return out;
  }

  /**
   * Copies segments from the last mark backwards, then the prefix before the first mark. For
   * example, writing AB, marking at 2, writing CD, marking at 4 and writing E gives ECDAB.
   */
  public byte[] getReversedBytes() {
    byte[] out = new byte[length];
    int a = 0; // 当前源数组待抄写区段起点，闭下限
    int pos = 0; // 当前目标数组区段起点，闭下限
    int b = length; // 当前源数组待抄写区段终点，开上限
    int len;
    for (int i = numMark - 1; i >= 0; i--) {
      a = mark[i];
      len = b - a;
      System.arraycopy(this.array, a, out, pos, len);
      pos += len;
      b = a;
    }
    a = 0;
    System.arraycopy(array, a, out, pos, b - a);
    return out;
  }

  public void writeToStream(OutputStream out) throws IOException {
    out.write(array, 0, length);
  }

  /**
   * Same segment order as getReversedBytes, but each segment goes straight to the stream without a
   * copy.
   */
  public void writeReversedToStream(OutputStream out) throws IOException {
    int a = 0; // 当前源数组待抄写区段起点，闭下限
    int b = length; // 当前源数组待抄写区段终点，开上限
    for (int i = numMark - 1; i >= 0; i--) {
      a = mark[i];
      out.write(this.array, a, b - a);
      b = a;
    }
    a = 0;
    out.write(array, a, b - a);
  }

  public void mark() {
    if (numMark >= mark.length) {
      int[] old = mark;
      mark = new int[old.length * 2];
      System.arraycopy(old, 0, mark, 0, old.length);
    }
    mark[numMark] = length;
    numMark++;
  }

  /**
   * Returns the internal array, in which only the first getMarkNum() entries hold marks.
   */
  public int[] getMark() {
    return mark;
  }

  public int getMarkNum() {
    return numMark;
  }

  public void write(int b) {
    if (length == array.length) {
      // Math.max with 1 keeps the requested size above zero when the buffer was created with
      // capacity 0.
      array = ArrayUtil.ensureCapacity(array, Math.max(length, 1) * 2);
    }
    array[length++] = (byte)b;
  }

  public void write(byte[] b) {
    write(b, 0, b.length);
  }

  public void write(byte[] b, int off, int len) {
    for (int i = 0; i < len; i++) {
      write(b[off + i]);
    }
  }

  /**
   * Writes the four bytes most significant first.
   */
  public void writeInt(int value) {
    write((value & 0xFF000000) >>> 24);
    write((value & 0x00FF0000) >>> 16);
    write((value & 0x0000FF00) >>> 8);
    write((value & 0x000000FF) >>> 0);
  }

  public int length() {
    return length;
  }
}
