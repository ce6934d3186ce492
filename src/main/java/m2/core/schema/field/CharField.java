package m2.core.schema.field;

import aiur.forge.util.CharUtil;
import aiur.nexus.common.NxException;

import m2.core.schema.FieldConvertException;
import m2.core.schema.FieldSetting;
import m2.core.schema.TextField;

/**
 * The implementation class of field which represents the fixed length char array.
 * 
 * This field can treat raw String.toCharArray(). Therefore, it is available for Java String,
 * French, German, Japanese, Chinese and so on without special treatment for character set.<br />
 * (But byte level search cannot be performed correctly, because all String is expressed by UCS-2
 * at Java.)<br />
 * <br />
 * Saved value is trimmed SPACE character (' ', U+0020) from head in the process of encoding.<br />
 * <br />
 * This field is the index field (prefix index).
 * 
 */
public class CharField extends FieldSetting implements TextField {
	
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -1314229334747115663L;
	
	
	/**
	 * Default value. (empty char array)
	 */
	private static final char[] DEFAULT_VALUE = "".toCharArray();
	
	
	/**
	 * Maximum precision (256). 
	 * precision * 2(byte) = byte size.
	 */
	public static final int MAX_PRECISION = 0x100;
	
	/**
	 * Digit at which word is truncated.
	 */
	private final int precision;
	
	
	/**
	 * Byte size of this field.
	 */
	private final int byteSize;
	
	
	/**
	 * Default value of this field.
	 */
	private final char[] defaultValue;
	
	
	/**
	 * Constructor.
	 */
	public CharField(final String name, final int precision) throws NxException {
		
		// Delegates with the shared empty default, so a field built this way encodes to all zero
		// bytes through asDefault().
		this(name, precision, DEFAULT_VALUE);
	}
	
	

	/**
	 * Constructor.
	 * 
	 * @param name Name
	 * @param precision Digit at which word is truncated
	 * @param defaultValue Default value
	 */
	public CharField(final String name, final int precision, final String defaultValue)
		throws NxException {
		
		// A null String default becomes the empty default rather than failing.
		this(name, precision, (defaultValue == null) ? DEFAULT_VALUE : defaultValue.toCharArray());
	}
	
	
	
	/**
	 * Constructor.
	 * 
	 * @param name Name
	 * @param precision Digit at which word is truncated
	 * @param defaultValue Default value
	 */
	public CharField(final String name, final int precision, final char[] defaultValue) throws NxException {
		
		super(name);
		
		
		if ((precision <= 0) || (precision > MAX_PRECISION)) {
			
			throw new NxException(
				"CharField",
				"[ERROR] initialize CharField",
				"Illegal precision  : " + name + ", precision = " + precision);
		}
		this.precision = precision;
		// Every char is stored as two bytes, so precision 10 gives a 20 byte field and
		// MAX_PRECISION gives 512 bytes.
		this.byteSize = precision * 2;
		
		
		// The limit counts chars, so a default of exactly precision chars is accepted.
		if (defaultValue.length > precision) {
			
			throw new NxException(
				"CharField",
				"[ERROR] initialize CharField",
				"Default value exceed precision : " + name + ", precision = " + defaultValue.length);
		}
		
		
		if (defaultValue == null) {
			
			this.defaultValue = DEFAULT_VALUE;
		} else {
			
			this.defaultValue = defaultValue;
		}
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int size() {
		
		return this.byteSize;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] toByte(final char[] in, int offset, int len) throws FieldConvertException {
		
		/* Remove a leading SPACE */
		if ((len > 0) && CharUtil.isSpace(in[offset])) {
			
			// Only one leading SPACE is dropped here; any further spaces are kept as data.
			offset++;
			len--;
		}
		
		
		return this.doMake(in, offset, len);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] asDefault() throws FieldConvertException {
		
		/* Return error, if NULL value is not allowed */
		if (!this.allowNull) {
			
			throw new FieldConvertException(
				"CharField", 
				"[ERROR] set default", 
				"NULL value is not allowed : " + this.name);
		}
		return this.doMake(this.defaultValue, 0, this.defaultValue.length);
	}
	
	
	/**
	 * Do make byte array.
	 * 
	 * @param value Input data
	 * @param offset Offset of input data
	 * @param len Length of input data
	 * @return Converted value
	 * @throws FieldConvertException
	 */
	private byte[] doMake(final char[] value, final int offset, int len) throws FieldConvertException {
		
		/* Initialize by zero. */
		final byte[] b = new byte[this.byteSize];
		
		
		// The length is checked after the SPACE removal. In strict mode longer input fails;
		// otherwise it is cut to the first precision chars.
		if (len > this.precision) {
			
			/* Leave exception. */
			if (this.strictCheck) {
				
				throw new FieldConvertException(
					"CharField", 
					"[ERROR] set field value", 
					"Input value exceed precision : " + this.name + ", precision = " + len, 
					68);
			}
			len = this.precision;
		}
		
		
		// Bytes past the input stay zero. Example: "AB" at precision 4 gives 00 41 00 42 00 00 00
		// 00.
		final int limit = offset + len;
		int pos = 0;
		// High byte first, so comparing the bytes as unsigned values orders them like the chars,
		// which prefix comparison relies on.
		for (int i = offset; i < limit; i++) {
			
			/* '(char)ch & 0xffff' and '(char)ch' are the same value. */
			b[pos++] = (byte)((value[i] & 0xff00) >>> 8);
			b[pos++] = (byte)(value[i] & 0xff);
		}
		
		
		return b;
	}
	
	
	/**
	 * This method is supporting LIKE function.
	 */
	public byte[] toPartialByte(final char[] in, int offset, int len) throws FieldConvertException {
		
		/* Remove leading and trailing SPACE */
		while ((len > 0) && CharUtil.isSpace(in[offset])) {
			
			/* Remove SPACE from head */
			offset++;
			len--;
		}
		// Unlike toByte, every leading and trailing SPACE is removed, and the result is not
		// padded, so it can serve as a prefix pattern.
		int backOffset = offset + len - 1;
		while ((len > 0) && CharUtil.isSpace(in[backOffset])) {
			
			backOffset--;
			len--;
		}
		
		
		// Sized to the trimmed length: "AB" gives 4 bytes whatever the precision.
		final byte[] b = new byte[len * 2];
		
		
		// Over-length input always fails here, whatever strictCheck says.
		if (len > this.precision) {
			
			/* Leave error. */
			throw new FieldConvertException(
				"CharField", 
				"[ERROR] get partial bytes", 
				"Input value exceed precision : " + this.name + ", precision = " + len, 
				68);
		}
		
		
		final int limit = offset + len;
		int pos = 0;
		for (int i = offset; i < limit; i++) {
			
			/* '(char)ch & 0xffff' and '(char)ch' are the same value. */
			b[pos++] = (byte)((in[i] & 0xff00) >>> 8);
			b[pos++] = (byte)(in[i] & 0xff);
		}
		return b;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public char[] fromByteToChar(final byte[] in, int offset, final int length) {
		
		// Checked only when assertions are enabled.
		assert (length == this.byteSize) : length + "," + this.byteSize;
		
		
		final int len = length / 2;
		final char[] carray = new char[len];
		for (int i = 0; i < len; i++) {
			
			carray[i] = (char)(((in[offset++] & 0xff) << 8) | (in[offset++] & 0xff));
			
			// The first U+0000 char ends the value, so zero padding is dropped and a stored value
			// that held U+0000 comes back cut at that point.
			if (carray[i] == '\0') {
				
				/* Check NULL */
				final char[] arrange = new char[i];
				System.arraycopy(carray, 0, arrange, 0, i);
				return arrange;
			}
		}
		return carray;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean fixed() {
		
		return true;
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean charCoded() {
		
		return true;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean prefixComparable() {
		
		return true;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isByteConvertable(final char[] in, int offset, int len) {
		
		/* Remove a leading SPACE */
		if ((len > 0) && CharUtil.isSpace(in[offset])) {
			
			offset++;
			len--;
		}
		
		
		// Returns false where non-strict toByte would truncate instead.
		if (len > this.precision) {
			
			/* Abort. */
			return false;
		}
		
		
		return true;
	}
}
