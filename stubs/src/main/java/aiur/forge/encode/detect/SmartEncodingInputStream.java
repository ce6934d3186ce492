/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): an input stream that
 * guesses the character set of its bytes from their head (up to 64 KiB). A byte order mark
 * gives UTF-8, UTF-16BE or UTF-16LE (the mark is dropped); else a head that holds non-ASCII
 * bytes and decodes as UTF-8 without error gives UTF-8; else the given default is used.
 */
package aiur.forge.encode.detect;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public class SmartEncodingInputStream extends InputStream {

	private static final int HEAD_SIZE = 65536;

	private final InputStream in;
	private final Charset charset;

	public SmartEncodingInputStream(InputStream is, Charset defaultCharset) throws IOException {
		byte[] head = new byte[HEAD_SIZE];
		int n = 0;
		for (int r; n < head.length && (r = is.read(head, n, head.length - n)) > 0;)
			n += r;
		boolean more = n == head.length;

		int skip = 0;
		if (n >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
			charset = StandardCharsets.UTF_8;
			skip = 3;
		} else if (n >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
			charset = StandardCharsets.UTF_16BE;
			skip = 2;
		} else if (n >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
			charset = StandardCharsets.UTF_16LE;
			skip = 2;
		} else if (!isAscii(head, n) && isUtf8(head, n, more)) {
			charset = StandardCharsets.UTF_8;
		} else {
			charset = defaultCharset;
		}
		in = new SequenceInputStream(new ByteArrayInputStream(head, skip, n - skip), is);
	}

	private static boolean isAscii(byte[] b, int n) {
		for (int i = 0; i < n; i++)
			if (b[i] < 0)
				return false;
		return true;
	}

	/** more: the stream goes on, so a sequence cut at the end of the head is not an error. */
	private static boolean isUtf8(byte[] b, int n, boolean more) {
		CharsetDecoder d = StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		ByteBuffer src = ByteBuffer.wrap(b, 0, n);
		CharBuffer dst = CharBuffer.allocate(n);
		if (d.decode(src, dst, !more).isError())
			return false;
		return more || !d.flush(dst).isError();
	}

	/** A reader of the bytes in the guessed character set. */
	public Reader getReader() {
		return new InputStreamReader(this, charset);
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
