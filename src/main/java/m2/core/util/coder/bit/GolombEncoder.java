/*
 * Writes a block as a 32-bit length followed by one skewed Golomb code per symbol with base 7, the
 * same base GolombDecoder reads with.
 */
package m2.core.util.coder.bit;

import aiur.forge.io.OutputBitStream;

import java.io.IOException;

import m2.core.util.container.SymbolArray;

public class GolombEncoder extends BitEncoder {

	@Override
	protected void encodeLogic(SymbolArray src, OutputBitStream obs) throws IOException {
		int length = src.length();
		char[] s = src.symbols();
		
		int base = 7;
		
		obs.writeInt(length, 32);

		for (int i = 0; i < length; i++) {
			obs.writeSkewedGolomb(s[i], base);
		}

	}

}
