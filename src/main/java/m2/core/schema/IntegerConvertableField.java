/*
 * Declares the char, byte and int conversions, and the byte size, that an implementing field must
 * provide.
 */
package m2.core.schema;

public interface IntegerConvertableField {
	int fromByteToInt(byte[] in, int offset, int length);
	int fromByteToInt(byte[] in);
	byte[] toByte(char[] in, int offset, int length) throws FieldConvertException;
	char[] fromByteToChar(byte[] in, int offset, int length);
	int size();
}
