/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): how many bytes a span
 * of chars takes in a charset. Chars the charset cannot take count as its replacement bytes, as
 * String.getBytes counts them.
 */
package aiur.forge.util;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

public class EncodingSizeCalculator {

	private final CharsetEncoder encoder;
	private char[] input;

	public EncodingSizeCalculator(String charset) {
		encoder = Charset.forName(charset).newEncoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	public void setInput(char[] input) {
		this.input = input;
	}

	/** The bytes of input[from, to). */
	public int getByteSize(int from, int to) throws CharacterCodingException {
		encoder.reset();
		return encoder.encode(java.nio.CharBuffer.wrap(input, from, to - from)).remaining();
	}

	/** The same size; the flag changes nothing. */
	public int getByteSize(int from, int to, boolean flag) throws CharacterCodingException {
		return getByteSize(from, to);
	}
}
