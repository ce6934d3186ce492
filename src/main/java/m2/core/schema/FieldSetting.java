package m2.core.schema;

import aiur.forge.util.CharUtil;
import aiur.nexus.common.NxException;

import java.io.Serializable;

/**
 * The field setting
 * 
 *
 */
public abstract class FieldSetting implements Serializable {
	/**
	 * set mutable - can mutate after initialization or not
	 * 
	 * @param m
	 *            mutable(true or false)
	 * @throws NxException
	 *             if unfixed field tries to set mutable == true
	 */
	public void setMutable(boolean m) throws NxException {
		// Only fixed-size fields may be mutable. MultiValueField reports fixed() false, so
		// setMutable(true) on it throws.
		if (m && !fixed()) {
			throw new NxException("FieldSetting", "[ERROR] set mutable", "Variable length field cannot be mutable field : " + name);
		}
		mutable = m;
	}

	/**
	 * set strictCheck - check the value is matched with the schema info
	 * 
	 * @param strictCheck
	 *            strictCheck(true or false)
	 */
	public void setStrictCheck(boolean strictCheck) {
		this.strictCheck = strictCheck;
	}

	/**
	 * set allow null - null is allowed or not
	 * 
	 * @param allowNull
	 *            allow null(true or false)
	 */
	public void setAllowNull(boolean allowNull) {
		this.allowNull = allowNull;
	}

	/**
	 * set if id field
	 * 
	 * @param isID
	 *            true of this field is id field
	 */
	public void setID(boolean isID) {
		this.isID = isID;
	}

	/**
	 * set n value
	 * 
	 * @param n
	 *            the number of values in this field
	 */
	public void setNValue(int n) {
		nValue = n;
	}

	/**
	 * set value separator
	 * 
	 * @param seperator
	 *            the value separator
	 */
	public void setValueSeperator(String seperator) {
		// The separator is kept as one char. convertSeperator maps escape strings to control
		// chars.
		valueSeperator = convertSeperator(seperator);
	}

	/**
	 * set whether the field has multiple values
	 * 
	 * @param multiple
	 *            true if multiple values
	 */
	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public void setPrecition(int precision) {
		this.precision = precision;
	}

	/**
	 * set hidden field
	 * 
	 * @param hidden
	 *            true if hidden
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * convert a char seperator string to char
	 * @param seperator
	 * @return
	 */
	private char convertSeperator(String seperator) {
		// A one-char string is used as-is. An empty string makes charAt(0) throw. DocumentSchema
		// passes only non-empty delimiters.
		if (seperator.length() == 1) {
			return seperator.charAt(0);
		} else {
			// Without a leading backslash only the first char counts, so "||" gives '|'.
			if (seperator.charAt(0) == '\\') {
				int cp = 1;
				char c = seperator.charAt(cp++);
				// The scan keeps reading until it reads a backslash or reaches the end, and the
				// last char read decides. "\t" gives a tab, while "\tab" ends on 'b' and gives a
				// backslash.
				while (cp < seperator.length() && c != '\\') {
					c = seperator.charAt(cp++);
				}

				if (c == 't' || c == 'T') {
					return '\t';
				} else if (c == 'n' || c == 'N') {
					return '\n';
				} else if (c == 'r' || c == 'R') {
					return '\r';
				} else {
					return '\\';
				}
			} else {
				return seperator.charAt(0);
			}
		}
	}

	/**
	 * field name
	 */
	protected String name;

	/**
	 * mutable - can mutate after initialization or not
	 */
	protected boolean mutable;

	/**
	 * multiple values
	 */
	protected boolean multiple;

	/**
	 * allow null - null is allowed or not
	 */
	protected boolean allowNull;

	/**
	 * strick check - check the value is matched with the schema info
	 */
	protected boolean strictCheck;

	/**
	 * id field check
	 */
	protected boolean isID;

	/**
	 * n of values in this field
	 */
	protected int nValue;

	/**
	 * value separator
	 */
	protected char valueSeperator;
	
	/**
	 * data precision
	 */
	protected int precision;

	/**
	 * hidden field
	 */
	protected boolean hidden;

	/**
	 * check mutable
	 * 
	 * @return mutable(true or false)
	 */
	public boolean isMutable() {
		return mutable;
	}

	/**
	 * get allow null - null is allowed or not
	 * 
	 * @return allow null(true or false)
	 */
	public boolean isAllowNull() {
		return allowNull;
	}

	/**
	 * get strictCheck - check the value is matched with the schema info
	 * 
	 * @return strickCheck
	 */
	public boolean isStrictCheck() {
		return strictCheck;
	}

	/**
	 * check id
	 * 
	 * @return true if this field is id field
	 */
	public boolean isID() {
		return isID;
	}

	/**
	 * get n value
	 * 
	 * @return n of values in this field
	 */
	public int getNValue() {
		return nValue;
	}

	/**
	 * get value separator
	 * 
	 * @return value separator
	 */
	public char getValueSeperator() {
		return valueSeperator;
	}

	/**
	 * check if this field is fixed size
	 * 
	 * @return true if the field is fixed and has a positive number of values
	 */
	public boolean isFixedSize() {
		// A fixed type with nValue 0 or less is not reported as fixed-size.
		if (fixed() && nValue > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * get field is type of multiple type
	 * 
	 * @return true if the field has multiple values
	 */
	public boolean isMultiple() {
		return multiple;
	}

	/**
	 * get data precision (number of digits)
	 * 
	 * @return precision
	 */
	public int getPrecision() {
		return precision;
	}

	/**
	 * check if hidden field
	 * 
	 * @return
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Constructor
	 * 
	 * @param name
	 *            field name
	 * @throws aiur.nexus.common.NxException
	 *             if field name is not valid
	 */
	protected FieldSetting(String name) throws NxException {
		// The name must pass CharUtil.isValidId and is then stored lower-cased, so getName always
		// returns lower case.
		if (!CharUtil.isValidId(name)) {
			throw new NxException("FieldSetting", "[ERROR] initialize FieldSetting", "Illegal field name : " + name);
		}

		this.name = name.toLowerCase();
		this.mutable = false;
	}

	/**
	 * get schema field name
	 * 
	 * @return
	 */
	public final String getName() {
		return name;
	}

	/**
	 * @return size of byte[]
	 */
	public abstract int size();

	/**
	 * 
	 * @return if fixed size field, return true else false
	 */
	public abstract boolean fixed();

	/**
	 * get charCoded
	 * 
	 * @return if charCoded, return true else false
	 */
	public abstract boolean charCoded();

	/**
	 * @return prefix comparable
	 */
	public abstract boolean prefixComparable();

	/**
	 * identify if the value char[] is able to be converted to byte[]
	 * 
	 * @param in
	 *            input char[]
	 * @return true if convertable
	 */
	public abstract boolean isByteConvertable(char[] in, int offset, int len);

	/**
	 * @param in
	 *            input char[]
	 * @return byte[] in bytes order
	 * @throws FieldConvertException
	 *             if converting error occured
	 */
	public byte[] toByte(char[] in) throws FieldConvertException {
		return toByte(in, 0, in.length);
	}

	/**
	 * @param in
	 *            input char[]
	 * @return byte[] in bytes order
	 * @throws FieldConvertException
	 *             if converting error occured
	 */
	public abstract byte[] toByte(char[] in, int offset, int len)
			throws FieldConvertException;

	/**
	 * convert from byte[] to String
	 * 
	 * @param in
	 *            input byte[]
	 * @return String
	 */
	public String fromByteToString(byte[] in) {
		return new String(fromByteToChar(in, 0, in.length));
	}

	/**
	 * convert from byte[] to char[]
	 * 
	 * @param in
	 *            input byte[]
	 * @return char[]
	 */
	public char[] fromByteToChar(byte[] in) {
		return fromByteToChar(in, 0, in.length);
	}

	/**
	 * convert from byte[] to char[]
	 * 
	 * @param in
	 *            input byte[]
	 * @param len
	 *            length to convert
	 * @return char[]
	 */
	public abstract char[] fromByteToChar(byte[] in, int offset, int len);

	/**
	 * @return the default value in bytes order
	 * @throws FieldConvertException
	 */
	public abstract byte[] asDefault() throws FieldConvertException;

}
