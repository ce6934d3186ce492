/*
 * Declares the char, byte and long conversions, and the byte size, that an implementing field must
 * provide.
 */
package m2.core.schema;

public interface LongConvertableField {
	long fromByteToLong(byte[] in);
	long fromByteToLong(byte[] in, int offset, int length);
	byte[] toByte(char[] in, int offset, int length) throws FieldConvertException;
	char[] fromByteToChar(byte[] in, int offset, int length);
	int size();
}
