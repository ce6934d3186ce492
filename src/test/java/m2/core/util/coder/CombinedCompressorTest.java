/*
 * Round-trips a mixed symbol array through CombinedCompressor and CombinedDecompressor for each
 * bit coder, both alone and behind each single symbol coder with the reorder option off and on. It
 * then runs a four-stage chain built from coder names under Golomb. Each per-coder case writes two
 * blocks to one stream and decodes them in order, so the decoder must stop exactly at the end of
 * the first block for the second to come back intact.
 */
package m2.core.util.coder;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import aiur.forge.io.FastBufferedInputStream;
import m2.core.util.coder.bit.BitDecoder;
import m2.core.util.coder.bit.BitEncoder;
import m2.core.util.coder.symbol.SymbolDecoder;
import m2.core.util.coder.symbol.SymbolEncoder;
import m2.core.util.container.SymbolArray;

import org.junit.Test;

public class CombinedCompressorTest {

	private static final String[] BIT = { "EliasDelta", "EliasGamma", "Golomb" };
	private static final String[] SYMBOL = { "BurrowWheeler", "MoveToFront", "RunLength", "SparseSymbol", "SymbolCut", "SymbolCutSparse" };

	/** Two blocks through one stream, each symbol stage's side data read back after the body. */
	private static void roundTrip(String bit, List<String> symbol, boolean reorder, char[] data) throws Exception {
		// Encoder and decoder arrays line up index by index, so stage i of the decoder undoes
		// stage i of the encoder.
		SymbolEncoder[] se = new SymbolEncoder[symbol.size()];
		SymbolDecoder[] sd = new SymbolDecoder[symbol.size()];
		for (int i = 0; i < se.length; i++) {
			se[i] = CoderFactory.createSymbolEncoder(symbol.get(i));
			sd[i] = CoderFactory.createSymbolDecoder(symbol.get(i));
			if (reorder) {
				se[i].setOption("reorder", Boolean.TRUE);
				sd[i].setOption("reorder", Boolean.TRUE);
			}
		}
		BitEncoder be = CoderFactory.createBitEncoder(bit);
		BitDecoder bd = CoderFactory.createBitDecoder(bit);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The same coder objects encode both blocks, so any state they keep must not spoil the
		// second block.
		new CombinedCompressor(be, se).encode(new SymbolArray(data.clone()), out);
		new CombinedCompressor(be, se).encode(new SymbolArray(data.clone()), out);

		FastBufferedInputStream in = new FastBufferedInputStream(new ByteArrayInputStream(out.toByteArray()));
		CombinedDecompressor decompressor = new CombinedDecompressor(bd, sd);
		for (int block = 0; block < 2; block++) {
			SymbolArray d = decompressor.decode(in);
			// The message names the bit coder, symbol list and reorder flag of a failing case;
			// copyOf compares only the first length() decoded symbols.
			assertArrayEquals(bit + " " + symbol + " " + reorder, data, Arrays.copyOf(d.symbols(), d.length()));
		}
	}

	/**
	 * Every bit coder alone and under every symbol coder (with and without the reorder option),
	 * and the named-coder chains, give back the symbol array.
	 */
	@Test
	public void everyCoderRoundTrips() throws Exception {
		Random r = new Random(1);
		// The fixed seed makes runs repeatable; six positions in ten take 'a' to 'c', the other
		// four any value from 0 to 65535, mixing a small alphabet with full-range chars.
		char[] data = new char[2000];
		for (int i = 0; i < data.length; i++)
			data[i] = (char) (i % 10 < 6 ? 'a' + r.nextInt(3) : r.nextInt(65536));
		for (String bit : BIT) {
			roundTrip(bit, Collections.<String> emptyList(), false, data);
			for (String symbol : SYMBOL) {
				roundTrip(bit, Arrays.asList(symbol), false, data);
				roundTrip(bit, Arrays.asList(symbol), true, data);
			}
		}

		// These constructors take coder names rather than coder objects; this chain encodes only a
		// single block.
		List<String> chain = Arrays.asList("SymbolCut", "BurrowWheeler", "MoveToFront", "RunLength");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new CombinedCompressor("Golomb", chain).encode(new SymbolArray(data.clone()), out);
		SymbolArray d = new CombinedDecompressor("Golomb", chain).decode(
				new FastBufferedInputStream(new ByteArrayInputStream(out.toByteArray())));
		assertArrayEquals(data, Arrays.copyOf(d.symbols(), d.length()));
	}
}
