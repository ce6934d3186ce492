package m2.core.util.coder.bit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import aiur.forge.io.FastBufferedInputStream;
import m2.core.util.container.SymbolArray;

import org.junit.Test;

/**
 * The bit coders write through OutputBitStream and read back through InputBitStream; BitDecoder
 * then moves the stream to just after the block, so that what follows can be read.
 */
public class BitCoderTest {

	private static final char[] SYMBOLS = { 0, 1, 2, 6, 7, 8, 13, 14, 20, 255, 256, 1000, 32767, 65534, 65535, 0, 3 };

	private static void roundTrip(BitEncoder enc, BitDecoder dec) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		char[] second = { 5, 65535, 0 };
		enc.encode(new SymbolArray(SYMBOLS), out);
		enc.encode(new SymbolArray(second), out);
		// a byte after both blocks, as the side data CombinedCompressor writes after the body
		out.write(0x5A);

		// a buffer smaller than the blocks, so that position moves across refills
		FastBufferedInputStream in = new FastBufferedInputStream(new ByteArrayInputStream(out.toByteArray()), 7);
		SymbolArray a = dec.decode(in);
		assertEquals(SYMBOLS.length, a.length());
		assertArrayEquals(SYMBOLS, Arrays.copyOf(a.symbols(), a.length()));
		SymbolArray b = dec.decode(in);
		assertArrayEquals(second, Arrays.copyOf(b.symbols(), b.length()));
		assertEquals(0x5A, in.read());
		assertEquals(-1, in.read());
	}

	@Test
	public void eliasGammaRoundTrip() throws IOException {
		roundTrip(new EliasGammaEncoder(), new EliasGammaDecoder());
	}

	@Test
	public void eliasDeltaRoundTrip() throws IOException {
		roundTrip(new EliasDeltaEncoder(), new EliasDeltaDecoder());
	}

	@Test
	public void skewedGolombRoundTrip() throws IOException {
		roundTrip(new GolombEncoder(), new GolombDecoder());
	}
}
