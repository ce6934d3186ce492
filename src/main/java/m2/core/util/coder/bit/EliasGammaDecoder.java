/*
 * Reads the format EliasGammaEncoder writes: a 32-bit symbol count, then one Elias gamma code per
 * symbol, each narrowed to a char.
 */
package m2.core.util.coder.bit;

import aiur.forge.io.InputBitStream;

import java.io.IOException;

import m2.core.util.container.SymbolArray;

public class EliasGammaDecoder extends BitDecoder {

	@Override
	protected SymbolArray decodeLogic(InputBitStream ibs) throws IOException {
		int length = ibs.readInt(32);
		// A negative count is rejected before any array is allocated.
		if (length < 0) {
			throw new IOException("invalid block length : " + length);
		}
		SymbolArray dst = new SymbolArray(length);
		char[] d = dst.symbols();
		
		for (int i = 0; i < length; i++) {
			d[i] = (char) ibs.readGamma();
		}
		
		return dst;
	}

}
