package m2.core.schema.field;

import aiur.forge.util.CharUtil;
import aiur.nexus.common.NxException;

import m2.core.schema.FieldConvertException;
import m2.core.schema.FieldSetting;
import m2.core.schema.LongConvertableField;

/**
 * The implementation class of field which represents long value.
 * 
 * This field is the index field.
 * 
 */
public class LongField extends FieldSetting implements LongConvertableField {
	
	
	/**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = -9094868417581408742L;
	
	
	/**
	 * Maximum precision (18). This limitation comes from Java's long value.
	 */
	public static final int MAX_PRECISION = 18;
	
	
	/** Precision. **/
	private final int precision;
	
	
	/** Byte size of this field. **/
	private final int byteSize;

	
	/** Start shift at encoding. **/
	private final int startShift;

	
	/** Start mask value at encoding. **/
	private final long startMask;
	
	
	/** Default value. **/
	private long defaultValue;
	
	
	/**
	 * Constructor.
	 */
	public LongField(final String name, final int precision) throws NxException {
		
		this(name, precision, 0L);
	}
	

	/**
	 * Constructor.
	 * 
	 * @param name Field name
	 * @param precision Digit at which word is truncated
	 * @param defaultValue Default
	 */
	public LongField(final String name, final int precision, final long defaultValue) throws NxException {
		
		super(name);
		
		
		if ((precision <= 0) || (precision > MAX_PRECISION)) {
			
			throw new NxException(
				"LongField",
				"[ERROR] initialize LongField",
				"Illegal precision : " + name + ", precision = " + precision);
		}
		this.precision = precision;
		
		
		/* Precision. */
		long maxNumber = 1;
		for (int i = 0; i < precision; i++) {
			
			// 10^precision; at MAX_PRECISION, 10^18 still fits a long.
			maxNumber *= 10;
		}
		
		
		/* Derive byte size. */
		int bitNeed = 2; /* Sign and first bit. */
		// Precision 9 gives 31 bits and 4 bytes; precision 18 gives 61 bits and 8 bytes.
		for (long calcSize = 2; calcSize < maxNumber; calcSize <<= 1) {
			
			bitNeed++;
		}
		this.byteSize = (bitNeed + 7) / 8;
		if (this.byteSize <= 0) {
			
			assert this.byteSize > 0 : this.byteSize;
		}
		
		
		/* Initialize internal state */
		this.startShift = 8 * (this.byteSize - 1);
		// The long literal matters: an int shift keeps only the low 5 bits of the distance, so a
		// 56 bit shift would act as 24.
		this.startMask = 0xffL << ((this.byteSize - 1) * 8);
		
		
		/* Set default. */
		if (Math.abs(defaultValue) >= maxNumber) {
			
			throw new NxException(
				"LongField",
				"[ERROR] initialize LongField",
				"Default value exceed precision : " + name + ", precision = " + defaultValue);
		}
		// The default must satisfy |default| < 10^precision.
		this.defaultValue = defaultValue;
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
	public byte[] toByte(char[] in, int offset, int len) throws FieldConvertException {
		
		/* Parse long value. */
		final long value = this.parseLong(in, offset, len);
		// Unlike IntegerField, strict parse errors reach the caller unchanged, with code 66.
		return this.doMake(value);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] asDefault() throws FieldConvertException {
		
		/* Return error, if NULL value is not allowed */
		if (!this.allowNull) {
			
			throw new FieldConvertException(
				"LongField", 
				"[ERROR] set default", 
				"NULL value is not allowed : " + this.name);
		}
		return this.doMake(this.defaultValue);
	}

	
	/**
	 * Do make byte array.
	 * 
	 * @param value Long value
	 * @return Converted value
	 */
	private byte[] doMake(final long value) {
		
		/* Initialize. */
		final byte[] result = new byte[this.byteSize];
		// Stores the low byteSize bytes of the two's complement value, high byte first.
		long mask = this.startMask;
		int shift = this.startShift;
		
		
		/* Fill out bytes from head. */
		for (int i = 0; i < this.byteSize; i++) {
			
			/* Insert byte. */
			result[i] = (byte)((value & mask) >> shift);
			
			/* Determine next index. */
			mask >>>= 8;
			shift -= 8;
		}
		
		
		return result;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public long fromByteToLong(final byte[] in) {
		
		return this.fromByteToLong(in, 0, in.length);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public long fromByteToLong(final byte[] in, int offset, final int length) {
		
		// Checked only when assertions are enabled.
		assert (length == this.byteSize) : length + "," + this.byteSize;
		
		
		/* Return value. */
		long value = in[offset];
		// Only the first byte keeps its sign, so negatives come back. With 2 bytes, FF FE decodes
		// as -2.
		for (int i = 1; i < this.byteSize; i++) {
			
			value = (value << 8) | (in[offset + i] & 0xff);
		}
		return value;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public char[] fromByteToChar(final byte[] in, final int offset, final int length) {
		
		return this.fromByteToString(in, offset, length).toCharArray();
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public String fromByteToString(final byte[] in, final int offset, final int length) {
		
		/* Retrieve value. */
		final long longValue = this.fromByteToLong(in, offset, length);
		
		/* Convert to string. */
		return Long.toString(longValue);
	}
	
	
	/**
	 * Parse input value to long.
	 *  
	 * @param in Input buffer
	 * @param offset Offset
	 * @param len Length
	 * @return Converted value
	 * @throws FieldConvertException 
	 */
	private long parseLong(final char[] in, int offset, int len) throws FieldConvertException {
		
		/* Return value. Maximum number of digits is maximum precision. */
		long value = 0;
		
		
		/* Remove leading space. */
		while ((len > 0) && CharUtil.isSpace(in[offset])) {
			
			offset++;
			len--;
		}
		
		
		/* Return immediately, if null length. */
		if (len <= 0) {
			
			return this.parseError("Input value does not contain numeric information.");
		}
		
		
		/* Remove leading sign. */
		boolean isneg = false;
		// At most one sign is accepted, and it must come directly after the leading spaces.
		if (in[offset] == '-') {
			
			isneg = true;
			offset++;
			len--;
		} else if (in[offset] == '+') {
			
			offset++;
			len--;
		}
		
		
		/* Retrieve value. */
		int thisPrecision = 0;
		while (len > 0) {
			
			final char c = in[offset];
			
			if (CharUtil.isDigit(c)) {
				
				/* Correct input. */
				value = value * 10 + CharUtil.digit(c);
				thisPrecision++;
				
				/* Check maximum length. */
				if (thisPrecision > this.precision) {
					
					// Leading zeros count toward the precision, and the digit limit keeps the
					// value inside a long.
					return this.parseError("Input value exceed precision.");
				}
				
				offset++;
				len--;
			} else if (CharUtil.isSpace(c)) {
				
				/* Trailing space. */
				break;
			} else {
				
				// A SPACE ends the digits and anything after it is ignored.
				return this.parseError("Illegal chractor exists : " + c);
			}
		}
		
		
		/* Verify at least one digit is joined. */
		if (thisPrecision == 0) {
			
			// A sign with no digits is rejected.
			return this.parseError("Input value does not contain numeric information.");
		}
		
		
		/* Reverse value, if it has negative sign. */
		if (isneg) {
			
			value = -(value);
		}
		return value;
	}
	
	
	/**
	 * Throw FieldConvertException when input value cannot be parsed.
	 * 
	 * @param message error message
	 * @return Return value in case of no exception return
	 * @throws FieldConvertException exception
	 */
	private long parseError(final String message) throws FieldConvertException {
		
		/* Return error when imcomplete char. */
		if (this.strictCheck) {
			
			throw new FieldConvertException(
				"LongField", 
				"[ERROR] parse input value", 
				"Cannot parse input value : " + this.name + "(" + message + ")", 
				66);
			
		} else {
			
			// When not strict, any malformed input silently becomes the default value.
			return this.defaultValue;
		}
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
		
		return false;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean prefixComparable() {
		
		return false;
	}
	
	
	@Override
	public boolean isByteConvertable(final char[] in, int offset, int len) {
		
		/* Remove leading SPACE */
		while ((len > 0) && CharUtil.isSpace(in[offset])) {
			
			offset++;
			len--;
		}
		
		
		/* NULL. */
		if (len <= 0) {
			
			// Empty input is never convertible, though non-strict parsing would give the default.
			return false;
		}
		
		
		/* Remove leading sign. */
		if (in[offset] == '-') {
			
			offset++;
			len--;
		} else if (in[offset] == '+') {
			
			offset++;
			len--;
		}
		
		
		/* Retrieve value. */
		int thisPrecision = 0;
		// Follows the same rules as parseLong without building a value.
		while (len > 0) {
			
			final char c = in[offset];
			
			if (CharUtil.isDigit(c)) {
				
				/* Correct input. */
				thisPrecision++;
				
				/* Error */
				if (thisPrecision > this.precision) {
					
					return false;
				}
				
				offset++;
				len--;
			} else if (CharUtil.isSpace(c)) {
				
				/* Trailing space. */
				break;
			} else {
				
				/* Input contains invalid character. */
				return false;
			}
		}
		
		
		/* Verify at least one digit is joined. */
		if (thisPrecision == 0) {
			
			return false;
		}
		
		
		return true;
	}
}
