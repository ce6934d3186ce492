/*
 * Describes a variable-length text field whose chars are turned into bytes and back through
 * VectorUtil. A default char array stands in when no value is given. size throws and fixed returns
 * false, so callers must not ask this field for a fixed width. asDefault works only when the
 * inherited allowNull flag is set.
 */
package m2.core.schema.field;

import aiur.forge.util.CharUtil;
import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import m2.core.schema.FieldConvertException;
import m2.core.schema.FieldSetting;
import m2.core.schema.TextField;

public class VarcharField extends FieldSetting implements TextField {
  private static final long serialVersionUID = 6751738113568190496L;

  /**
   * Shared empty array used whenever no default, or a null default, is given, so all such fields
   * point at this one array.
   */
  private static final char[] DEFAULT_VALUE = "".toCharArray();

  private char[] defaultValue;

  public VarcharField(String name) throws NxException {
    this(name, DEFAULT_VALUE);
  }

  public VarcharField(String name, String defaultValue) throws NxException {
    this(name, defaultValue == null ? DEFAULT_VALUE : defaultValue.toCharArray());
  }

  /**
   * The given array is stored as is, not copied, so later changes by the caller show up in what
   * asDefault returns.
   */
  public VarcharField(String name, char[] defaultValue) throws NxException {
    super(name);
    if (defaultValue == null) {
      this.defaultValue = DEFAULT_VALUE;
    } else {
      this.defaultValue = defaultValue;
    }
    
  }

  public int size() {
    throw new IllegalArgumentException("Cannot get size from Variable-length field : " + name);
  }

  public byte[] toByte(final char[] in, int offset, int len)
      throws FieldConvertException {
    // Drops at most one leading character that CharUtil.isSpace accepts; for "  ab" with len 4 the
    // bytes cover " ab", length 3. With len 0 the check is skipped and in[offset] is never read.
    if (len > 0 && CharUtil.isSpace(in[offset])) {
      offset++;
      len--;
    }

    return doMake(in, offset, len);
  }
  
  public byte[] asDefault() throws FieldConvertException {
    // The default value is handed out only when nulls are allowed; otherwise the error names the
    // field.
    if (!allowNull) {
      throw new FieldConvertException("VarcharField", "[ERROR] set default", "NULL is not allowed : " + name);
    }
    
    return doMake(defaultValue, 0, defaultValue.length);
  }
  
  private byte[] doMake(final char[] value, int offset, int len) {
    return VectorUtil.charToByte(value, offset, len);
  }

  @Override
  public char[] fromByteToChar(final byte[] in, int offset, int length) {
    return VectorUtil.toChar(in, offset, length);
  }

  @Override
  public boolean fixed() {
    return false;
  }
  
  public boolean charCoded() {
    return true;
  }
  
  @Override
  public boolean prefixComparable() {
    return true;
  }

  @Override
  public boolean isByteConvertable(char[] in, int offset, int len) {
    return true;
  }
}
