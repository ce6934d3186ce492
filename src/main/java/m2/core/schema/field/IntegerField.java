package m2.core.schema.field;

import aiur.forge.util.CharUtil;
import aiur.nexus.common.NxException;

import m2.core.schema.FieldConvertException;
import m2.core.schema.FieldSetting;
import m2.core.schema.IntegerConvertableField;

/**
 * The implementation class of field which represents integer.
 * 
 * This field is the index field.
 * 
 */
public class IntegerField extends FieldSetting implements IntegerConvertableField {
	
	
	/**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = 275794093183335389L;
	
	
	/**
	 * Maximum precision (9). This limitation comes from Java's integer value.
	 */
	public static final int MAX_PRECISION = 9;
	
	
	/** Precision. **/
	private final int precision;
	
	
	/** Byte size of this field. **/
	private final int byteSize;

	
	/** Start shift at encoding. **/
	private final int startShift;

	
	/** Start mask value at encoding. **/
	private final int startMask;
	
	
	/** Default value. **/
	private int defaultValue;
	
	
	/**
	 * Constructor.
	 */
	public IntegerField(final String name, final int precision) throws NxException {
		
		this(name, precision, 0);
	}
	

	/**
	 * Constructor.
	 * 
	 * @param name Field name
	 * @param precision Digit at which word is truncated
	 * @param defaultValue Default
	 */
	public IntegerField(final String name, final int precision, final int defaultValue) throws NxException {
		
		super(name);
		
		
		if ((precision <= 0) || (precision > MAX_PRECISION)) {
			
			throw new NxException(
				"IntegerField",
				"[ERROR] initialize IntegerField",
				"Illegal precision : " + name + ", precision = " + precision);
		}
		this.precision = precision;
		
		
		/* Precision. */
		int maxNumber = 1;
		for (int i = 0; i < precision; i++) {
			
			// 10^precision is one past the largest allowed magnitude; at MAX_PRECISION, 10^9 still
			// fits an int.
			maxNumber *= 10;
		}
		
		
		/* Derive byte size. */
		int bitNeed = 2; /* Sign and first bit. */
		// Counts the bits for magnitudes below maxNumber plus a sign bit. Precision 2 gives 8 bits
		// and 1 byte (up to 99); precision 9 gives 31 bits and 4 bytes.
		for (int calcSize = 2; calcSize < maxNumber; calcSize <<= 1) {
			
			bitNeed++;
		}
		this.byteSize = (bitNeed + 7) / 8;
		if (this.byteSize <= 0) {
			
			assert this.byteSize > 0 : this.byteSize;
		}
		
		
		/* Initialize internal state */
		this.startShift = 8 * (this.byteSize - 1);
		this.startMask = 0xff << ((this.byteSize - 1) * 8);
		
		
		/* Set default. */
		if (Math.abs(defaultValue) >= maxNumber) {
			
			throw new NxException(
				"IntegerField",
				"[ERROR] initialize IntegerField",
				"Default value exceed precision : " + name + ", precision = " + defaultValue);
		}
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
		
		try {
			
			final int value = this.parseInteger(in, offset, len);
			return this.doMake(value);
		} catch (FieldConvertException e) {
			
			// In strict mode every parse failure is reported again with code 65 and the raw input;
			// the inner message is dropped.
			throw new FieldConvertException(
				"IntegerField", 
				"[ERROR] convert to bytes", 
				"Cannot convert input value : " + new String(in, offset, len), 
				65);
		}
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] asDefault() throws FieldConvertException {
		
		/* Return error, if NULL value is not allowed */
		if (!this.allowNull) {
			
			throw new FieldConvertException(
				"IntegerField", 
				"[ERROR] set default", 
				"NULL value is not allowed : " + this.name);
		}
		// The default is encoded like parsed input, so a NULL reads back as the default number.
		return this.doMake(this.defaultValue);
	}

	
	/**
	 * Do make byte array.
	 * 
	 * @param value Integer value
	 * @return Converted value
	 */
	private byte[] doMake(final int value) {
		
		/* Initialize. */
		final byte[] result = new byte[this.byteSize];
		// Stores the low byteSize bytes of the two's complement value, high byte first.
		int mask = this.startMask;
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
	public int fromByteToInt(final byte[] in) {
		
		return this.fromByteToInt(in, 0, in.length);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public int fromByteToInt(final byte[] in, int offset, final int length) {
		
		/* Return value. */
		int value = in[offset];
		// Only the first byte keeps its sign, so negatives come back. With 1 byte, FF decodes as
		// -1.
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
		final int intValue = this.fromByteToInt(in, offset, length);
		
		/* Convert to string. */
		return Integer.toString(intValue);
	}
	
	
	/**
	 * Parse input value to integer.
	 *  
	 * @param in Input buffer
	 * @param offset Offset
	 * @param len Length
	 * @return Converted value
	 * @throws FieldConvertException 
	 */
	private int parseInteger(final char[] in, int offset, int len) throws FieldConvertException {
		
		/* Return value. Maximum number of digits is maximum precision. */
		int value = 0;
		
		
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
					
					// Leading zeros count as digits: "007" fails at precision 2.
					return this.parseError("Input value exceed precision.");
				}
				
				offset++;
				// At most precision digits are accumulated, so the value cannot overflow.
				len--;
			} else if (CharUtil.isSpace(c)) {
				
				/* Trailing space. */
				break;
			} else {
				
				// A SPACE ends the digits and anything after it is ignored, so "12 x" parses as
				// 12.
				return this.parseError("Illegal chractor exists : " + c);
			}
		}
		
		
		/* Verify at least one digit is joined. */
		if (thisPrecision == 0) {
			
			// A sign with no digits, such as "-", is rejected.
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
	private int parseError(final String message) throws FieldConvertException {
		
		/* Return error when imcomplete char. */
		if (this.strictCheck) {
			
			throw new FieldConvertException(
				"IntegerField", 
				"[ERROR] parse input value", 
				"Cannot parse input value : " + this.name + "(" + message + ")", 
				65);
			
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
		// Follows the same rules as parseInteger without building a value.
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
