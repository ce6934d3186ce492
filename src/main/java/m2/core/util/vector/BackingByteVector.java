/*
 * Stores numbers at caller-given offsets in a byte array that subclasses set. Fixed-width values
 * are big-endian, and each read method decodes what the matching write put at the same pos. The
 * VbInt and VbLong pairs store 7 bits per byte, low bits first, and mark the last byte with the
 * high bit. No method checks bounds or tracks a write position, so callers must know each value's
 * width.
 */
package m2.core.util.vector;

public class BackingByteVector {
  
  /**
   * Set by subclasses; each accessor assumes it is non-null and long enough for pos plus the
   * value's width.
   */
  protected byte[] vector;
  
//****************************************************************************
//  アクセサ
//****************************************************************************
  
  public byte[] getVector() {
    return vector;
  }
  
//****************************************************************************
//  バイト列へのアクセス操作系  
//****************************************************************************
  
  // 可変長符号: 下位7ビットずつ書き込み、最後のバイトだけ最上位ビットを立てる。
  protected final void writeVbInt(int pos, int n) {
    assert n >= 0 : n;
    // For 300 the loop writes 300 & 0x7F = 44 and shifts n down to 2, then the final byte is 2 |
    // 128 = 0x82.
    while (n >= 128) {
      vector[pos++] = (byte) (n & 0x7F);
      n >>>= 7;
    }
    vector[pos++] = (byte) (n | 128);
  }
  
  protected final int readVbInt(int pos) {
    int shift = 0;
    int n = 0;
    // Non-final bytes have the high bit clear, so they are non-negative and need no mask; reading
    // 44 then 0x82 gives 44 | (2 << 7) = 300.
    while ((vector[pos] & 128) == 0) {
      n |= vector[pos++] << shift;
      shift += 7;
    }
    n |= (vector[pos++] & 0x7F) << shift;
    return n;
  }
  
  protected final void writeVbLong(int pos, long n) {
    // Same layout as writeVbInt; a non-negative long takes at most 9 bytes, an int at most 5.
    assert n >= 0 : n;
    while (n >= 128) {
      vector[pos++] = (byte) (n & 0x7F);
      n >>>= 7;
    }
    vector[pos++] = (byte) (n | 128);
  }
  
  protected final long readVbLong(int pos) {
    int shift = 0;
    long n = 0;
    while ((vector[pos] & 128) == 0) {
      // The cast to long comes before the shift so that shifts of 32 or more act on 64 bits.
      n |= ((long) vector[pos++]) << shift;
      shift += 7;
    }
    n |= ((long) (vector[pos++] & 0x7F)) << shift;
    return n;
  }
  
  protected final void writeInt(int pos, int value) {
    // Most significant byte first, so 0x01020304 is stored as 01 02 03 04.
    vector[pos + 0] = (byte) ((value & 0xFF000000) >>> 24);
    vector[pos + 1] = (byte) ((value & 0x00FF0000) >>> 16);
    vector[pos + 2] = (byte) ((value & 0x0000FF00) >>>  8);
    vector[pos + 3] = (byte) ((value & 0x000000FF) >>>  0);
  }
  
  protected final int readInt(int pos) {
    // Each byte is masked with 0xFF before shifting, so sign extension of a negative byte does not
    // set higher bits.
    return 
        (((int) vector[pos + 3] & 0xFF) <<  0) |
        (((int) vector[pos + 2] & 0xFF) <<  8) | 
        (((int) vector[pos + 1] & 0xFF) << 16) |
        (((int) vector[pos + 0] & 0xFF) << 24);
  }
  
  protected final void writeShortInt(int pos, int value) {
    assert value >= 0 && value <= 0xFFFF : value;
    vector[pos + 0] = (byte) ((value & 0x0000FF00) >>>  8);
    vector[pos + 1] = (byte) ((value & 0x000000FF) >>>  0);
  }
  
  protected final int readShortInt(int pos) {
    return (((int) vector[pos + 0] & 0xFF) <<  8) | (((int) vector[pos + 1] & 0xFF) <<  0);
  }
  
  protected final void writeLong(int pos, long value) {
    vector[pos + 0] = (byte) ((value & 0xFF00000000000000L) >>> 56);
    vector[pos + 1] = (byte) ((value & 0x00FF000000000000L) >>> 48);
    vector[pos + 2] = (byte) ((value & 0x0000FF0000000000L) >>> 40);
    vector[pos + 3] = (byte) ((value & 0x000000FF00000000L) >>> 32);
    
    vector[pos + 4] = (byte) ((value & 0x00000000FF000000L) >>> 24);
    vector[pos + 5] = (byte) ((value & 0x0000000000FF0000L) >>> 16);
    vector[pos + 6] = (byte) ((value & 0x000000000000FF00L) >>>  8);
    vector[pos + 7] = (byte) ((value & 0x00000000000000FFL) >>>  0);
  }
  
  protected final long readLong(int pos) {
    return 
        (((long) vector[pos + 0] & 0xFF) << 56) |
        (((long) vector[pos + 1] & 0xFF) << 48) | 
        (((long) vector[pos + 2] & 0xFF) << 40) |
        (((long) vector[pos + 3] & 0xFF) << 32) |
        
        (((long) vector[pos + 4] & 0xFF) << 24) |
        (((long) vector[pos + 5] & 0xFF) << 16) |
        (((long) vector[pos + 6] & 0xFF) <<  8) |
        (((long) vector[pos + 7] & 0xFF) <<  0);
  }
  
  protected final void writeShortLong(int pos, long value) {
    // Keeps the value as an unsigned 32-bit number in four bytes; readShortLong does no sign
    // extension, so 0xFFFFFFFF comes back as 4294967295.
    assert value >= 0 && value <= 0xFFFFFFFFL : value;
    
    vector[pos + 0] = (byte) ((value & 0xFF000000L) >>> 24);
    vector[pos + 1] = (byte) ((value & 0x00FF0000) >>> 16);
    vector[pos + 2] = (byte) ((value & 0x0000FF00) >>>  8);
    vector[pos + 3] = (byte) ((value & 0x000000FF) >>>  0);
  }
  
  protected final long readShortLong(int pos) {
    return 
        (((long) vector[pos + 0] & 0xFF) << 24) |
        (((long) vector[pos + 1] & 0xFF) << 16) | 
        (((long) vector[pos + 2] & 0xFF) <<  8) |
        (((long) vector[pos + 3] & 0xFF) <<  0);
  }

}
