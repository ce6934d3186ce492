/*
 * Encodes 3000 chars, six in ten drawn from 'a' to 'c' and the rest from the full char range, with
 * FastMergedCompressor. It then appends a marker byte and decodes through FastMergedDecompressor.
 */
package m2.core.util.coder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import aiur.forge.io.FastBufferedInputStream;
import m2.core.util.container.SymbolArray;

import org.junit.Test;

/**
 * The block compressor's fixed-width fields (8, 16 and 32 bits) and skewed Golomb codes go through
 * OutputBitStream and come back through InputBitStream.
 */
public class FastMergedCompressorTest {

	@Test
	public void roundTrip() throws IOException {
		Random r = new Random(7);
		char[] s = new char[3000];
		for (int i = 0; i < s.length; i++)
			s[i] = (char) (i % 10 < 6 ? 'a' + r.nextInt(3) : r.nextInt(65536));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new FastMergedCompressor().encode(new SymbolArray(s), out);
		// The marker must be the next byte read after decode, which shows decoding consumes
		// exactly the block and no more.
		out.write(0x77);

		FastBufferedInputStream in = new FastBufferedInputStream(new ByteArrayInputStream(out.toByteArray()));
		SymbolArray d = new FastMergedDecompressor().decode(in);
		assertArrayEquals(s, Arrays.copyOf(d.symbols(), d.length()));
		assertEquals(0x77, in.read());
	}
}
