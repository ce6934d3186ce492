package m2.core.schema.field;

import aiur.forge.util.CharUtil;
import aiur.nexus.common.NxException;

import m2.core.schema.FieldConvertException;
import m2.core.schema.FieldSetting;
import m2.core.schema.IntegerConvertableField;

/**
 * The implementation class of field which represents date word in Gregorian.
 * 
 * Full format is "YYYYMMDDhhmmss".<br />
 * <br />
 * This field is the index field.
 * 
 */
public class DateField extends FieldSetting implements IntegerConvertableField {
	
	
	/**
	 * Serial Version UID. 
	 */
	private static final long serialVersionUID = 2872836454174887083L;

	
	/** Precision values. **/
	public static final int PRECISION_TO_YEAR		= 0; // YYYY
	/**
	 * The precision value is also the index of the last section used in the arrays below.
	 */
	public static final int PRECISION_TO_MONTH		= 1; // YYYYMM
	public static final int PRECISION_TO_DAY		= 2; // YYYYMMDD
	public static final int PRECISION_TO_HOUR		= 3; // YYYYMMDDhh
	public static final int PRECISION_TO_MINUTE		= 4; // YYYYMMDDhhmm
	public static final int PRECISION_TO_SECOND		= 5; // YYYYMMDDhhmmss
	
	
	/** Maximum precision **/
	private static final int MAX_PRECISION = 5;
	
	
	/** Number of values of each section. **/
	private static final int[] AMOUNT = {130, 12, 31, 24, 60, 60};
	
	
	/** Number of characters. **/
	private static final int[] NUM_CHARACTER = {4, 2, 2, 2, 2, 2};
	
	
	/** Offset of valid bits. **/
	private static final int[] BIAS = {1970, 1, 1, 0, 0, 0};
	
	
	/** Maximum value. (Memorize it for boost) **/
	private static final int[] LIMIT = new int[PRECISION_TO_SECOND + 1];
	static {
		for (int i = 0; i <= PRECISION_TO_SECOND; i++) {
			
			// Highest accepted text per section: year 2099, month 12, day 31, hour 23, minute 59,
			// second 59. Day is not checked against the month's length.
			LIMIT[i] = AMOUNT[i] + BIAS[i] - 1;
		}
	}
	
	
	/**
	 * int value MultiPLIER to divide valid bits.
	 * 
	 * This array is variable length.
	 */
	private final int[] MULTIPLIER;
	
	
	/** Truncated digit. **/
	private final int precision;
	
	
	/** Byte size. **/
	private final int byteSize;
	
	
	/** Default value. **/
	private final int defaultValue;
	
	
	/** Initial shift value. **/
	private final int startShift;
	
	
	/** Initial mask value. **/
	private final int startMask;
	
	
	/** 
	 * Character size of the formatted date. */
	private int charSize;
	
	
	/**
	 * Constructor.
	 */
	public DateField(final String fname, final int precision) throws NxException {
		
		this(fname, precision, null);
	}
	
	
	/**
	 * Constructor.
	 * 
	 * @param fname Name of the field
	 * @param precision Truncated digit.
	 * @param defaultDate Default date text
	 */
	public DateField(final String fname, final int precision, final String defaultDate) throws NxException {
		
		super(fname);
		
		
		if ((precision < PRECISION_TO_YEAR) || (precision > MAX_PRECISION)) {
			
			throw new NxException(
				"DateField",
				"[ERROR] initialize DateField",
				"Illegal precision : " + fname + ", precision = " + precision);
		}
		this.precision = precision;
		
		
		/* Derive divisor used when decoded */
		this.MULTIPLIER = new int[precision + 1];
		// Mixed-radix weights with the last kept section worth 1. At PRECISION_TO_DAY: day 1,
		// month 31, year 372.
		this.MULTIPLIER[precision] = 1;
		int maxValue = 0;
		for (int i = precision - 1; i >= 0; i--) {
			
			this.MULTIPLIER[i] = (this.MULTIPLIER[i + 1] * AMOUNT[i + 1]);
			maxValue += this.MULTIPLIER[i + 1] * AMOUNT[i + 1];
		}
		// At PRECISION_TO_DAY: 31 + 372 + 372 * 130 = 48763, which needs 16 bits and gives 2
		// bytes.
		maxValue += this.MULTIPLIER[0] * AMOUNT[0];
		
		
		/* Calculate byte size. */
		this.byteSize = (32 - Integer.numberOfLeadingZeros(maxValue) + 7) / 8;
		
		
		/* Initialize internal state */
		this.startShift = 8 * (this.byteSize - 1);
		// Selects the most significant stored byte; doMake moves it down one byte per step.
		this.startMask = 0xff << ((this.byteSize - 1) * 8);
		
		
		/* Calculate character size. */
		this.charSize = 0;
		for (int i = 0; i <= precision; i++) {
			
			this.charSize += NUM_CHARACTER[i];
		}
		
		
		/* Set default. */
		if (defaultDate == null) {
		
			// A zero offset in every section decodes to the biases, so the default reads as year
			// 1970, month 01, day 01, with zeros for the time.
			this.defaultValue = 0;
		} else {
			
			this.defaultValue = this.parseDate(defaultDate.toCharArray(), 0, defaultDate.length());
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
	public byte[] toByte(char[] in, int offset, int len) throws FieldConvertException {
		
		final int value = this.parseDate(in, offset, len);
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
				"DateField", 
				"[ERROR] set default", 
				"NULL value is not allowed : " + this.name);
		}
		return this.doMake(this.defaultValue);
	}
	
	
	/**
	 * Do make byte array.
	 * 
	 * @param value Value to convert
	 * @return Converted value
	 */
	private byte[] doMake(final int value) {
		
		/* Initialize */
		final byte[] result = new byte[this.byteSize];
		int mask = this.startMask;
		int shift = this.startShift;
		
		
		/* Fill out byte array from front */
		for (int i = 0; i < this.byteSize; i++) {
			
			// The byte cast keeps only the low 8 bits, so sign bits brought in by >> do not
			// matter.
			result[i] = (byte)((value & mask) >> shift);
			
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
		
		assert (length == this.byteSize) : length + "," + this.byteSize;
		
		
		/* Return value (stored unsigned) */
		int value = in[offset] & 0xff;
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
		
		final int value = this.fromByteToInt(in, offset, length);
		return this.makeDate(value);
	}
	
	
	/**
	 * Make format text data.
	 * 
	 * @param v Original integer value
	 * @return String after format
	 */
	private char[] makeDate(final int v) {
		
		final char[] result = new char[this.charSize];
		int offset = 0;
		// Treated as unsigned because at PRECISION_TO_SECOND late years encode above
		// Integer.MAX_VALUE.
		long value = v & 0xffffffffL;
		int number, digit;
		for (int i = 0; i <= this.precision; i++) {
			
			/* Separate number per a section */
			number = (int)(value / this.MULTIPLIER[i]);
			
			
			/* Add the bias to get the calendar value. */
			number += BIAS[i];
			
			
			/* Fill in the buffer */
			for (int j = NUM_CHARACTER[i] - 1; j >= 0; j--) {
				
				/* Calculate each letter numerical value divided by 10 */
				digit = number % 10;
				// Digits are written right to left and zero padded to the section width; 0x30 is
				// '0'.
				result[offset + j] = (char)(digit + 0x30);
				number /= 10;
			}
			offset += NUM_CHARACTER[i];
			value = (value % this.MULTIPLIER[i]);
		}
		
		
		return result;
	}
	
	
	/**
	 * Parse date text.
	 * @param in Input buffer
	 * @param offset Offset
	 * @param len Length specified
	 * @return Converted value 
	 * @throws FieldConvertException
	 */
	private int parseDate(final char[] in, int offset, int len) throws FieldConvertException {
		
		/* Remove leading SPACE */
		while ((len > 0) && CharUtil.isSpace(in[offset])) {
			
			offset++;
			len--;
		}
		
		
		/* If null length, raise error or return default value. */
		if (len <= 0) {
			
			// An empty or all-SPACE input yields the default value when not strict.
			return this.parseError("Input value does not contain date information.", this.defaultValue);
		}
		
		
		/* Return value */
		int value = 0;
		int number;
		
		
		for (int i = 0; i <= this.precision; i++) {
			
			// The input ended on a section boundary. When not strict, each remaining section takes
			// its minimum.
			if (len == 0) {
				
				/* Raise error, if imcomplete char. */
				if (this.strictCheck) {
					
					return this.parseError("Incomplete date information.", this.defaultValue);
				}
				number = BIAS[i];
				// Setting len to the section width makes the subtraction below bring it back to 0,
				// so the following sections also take this branch.
				len = NUM_CHARACTER[i];
			} else {
				
				/* Length shortage */
				if (len < NUM_CHARACTER[i]) {
					
					// A section cut part-way through is always an error, even when not strict.
					return this.parseError("Incomplete date information.", this.defaultValue);
				}
				
				/* Get a value */
				number = this.getNumber(in, offset, NUM_CHARACTER[i]);
				
				/* Abnormal value must be errored. */
				if (number < 0) {
					
					return this.parseError("Illegal charactor exists.", this.defaultValue);
				} else if (number > LIMIT[i]) {
					
					return this.parseError("Input value exceeds maximum.", this.defaultValue);
				}
			}
			
			/* A correction */
			number -= BIAS[i];
			
			// Rejects values below the bias, such as month 00, day 00 or a year before 1970.
			if (number < 0) {
				
				return this.parseError("Input value is smaller than minimum.", this.defaultValue);
			}
			value += number * MULTIPLIER[i];
			
			offset += NUM_CHARACTER[i];
			len -= NUM_CHARACTER[i];
		}
		// Characters after the last section of this precision are ignored.
		return value;
	}
	
	
	/**
	 * Get converted value by converting a String of a specified length.
	 * 
	 * @param in Input value
	 * @param offset Offset of input data
	 * @param len Length of input data
	 * @return Converted value, or -1 if a non-digit character exists
	 */
	private int getNumber(final char[] in, int offset, int len) {
		
		int value = 0;
		while (len > 0) {
			
			final char c = in[offset];
			
			if (!CharUtil.isDigit(c)) {
				
				return -1;
			}
			// At most four digits per section, so this cannot overflow; a non-digit yields -1.
			value = value * 10 + CharUtil.digit(c);
			offset++;
			len--;
		}
		
		return value;
	}
	
	
	/**
	 * Throw FieldConvertException when input value cannot be parsed.
	 * 
	 * @param message error message
	 * @param value Return value in case of no exception return
	 * @return Return value in case of no exception return
	 * @throws FieldConvertException exception
	 */
	private int parseError(final String message, final int value) throws FieldConvertException {
		
		/* Return error when imcomplete char. */
		if (this.strictCheck) {
			
			throw new FieldConvertException(
				"DateField", 
				"[ERROR] parse input value", 
				"Cannot parse input value : " + this.name + "(" + message + ")", 
				67);
			
		} else {
			
			// When not strict the whole value falls back to the default, with no partly parsed
			// sections kept.
			return value;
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
		
		return true;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isByteConvertable(final char[] in, int offset, int len) {
		
		/* Remove leading SPACE */
		while ((len > 0) && CharUtil.isSpace(in[offset])) {
			
			offset++;
			len--;
		}
		
		
		if (len <= 0) {
			
			// Empty input is never convertible here, though non-strict parsing would give the
			// default.
			return false;
		}
		
		
		// Follows the same rules as parseDate without building a value.
		for (int i = 0; i <= this.precision; i++) {
			
			int number;
			if (len == 0) {
				
				if (this.strictCheck) {
					
					return false;
				}
				number = BIAS[i];
				len = NUM_CHARACTER[i];
			} else {
				
				if (len < NUM_CHARACTER[i]) {
					
					return false;
				}
				number = this.getNumber(in, offset, NUM_CHARACTER[i]);
				
				if (number < 0) {
					
					return false;
				} else if (number > LIMIT[i]) {
					
					return false;
				}
			}
			
			number -= BIAS[i];
			
			if (number < 0) {
				
				return false;
			}
			
			offset += NUM_CHARACTER[i];
			len -= NUM_CHARACTER[i];
		}
		
		
		return true;
	}
}
