/*
 * Reverses CombinedCompressor: the bit decoder reads the coded array first. Then the symbol
 * decoders undo their transforms from the last to the first, each reading its side data from the
 * same stream. The decoder names must match the compressor's encoder names in the same order, or
 * the side data is read by the wrong stage.
 */
package m2.core.util.coder;

import aiur.forge.io.FastBufferedInputStream;

import java.io.IOException;
import java.util.List;

import m2.core.util.coder.bit.BitDecoder;
import m2.core.util.coder.symbol.SymbolDecoder;
import m2.core.util.coder.symbol.SymbolPermuteDecoder;
import m2.core.util.container.SymbolArray;

public class CombinedDecompressor implements Decompressor {
	private static final String coderPrefix="m2.util.coder";
	private static final String bitCoderPrefix=coderPrefix+".bit";
	private static final String symbolCoderPrefix=coderPrefix+".symbol";
	
	private BitDecoder bitDecoder;
	private SymbolDecoder[] symbolDecoder;
	
	public CombinedDecompressor(BitDecoder bd, SymbolDecoder[] sd) {
		bitDecoder=bd;
		symbolDecoder=sd;
	}
	
	/**
	 * Each list element is cast to String and resolved through CoderFactory, so index i must name
	 * the decoder for encoder i of the compressor.
	 */
	public CombinedDecompressor(String mainCoder, List l) throws InstantiationException, IllegalAccessException, ClassNotFoundException  {
		bitDecoder=CoderFactory.createBitDecoder(mainCoder);
		symbolDecoder=new SymbolDecoder[l.size()];
		for (int i=0; i<l.size(); i++) {
			symbolDecoder[i]=CoderFactory.createSymbolDecoder((String) l.get(i));
		}
		
	}
	
	public SymbolArray decode(FastBufferedInputStream in) throws IOException {
		SymbolArray dst=bitDecoder.decode(in);
		// Walking backwards undoes the last-applied transform first. Permute decoders keep dst,
		// and the others replace it.
		for (int i=symbolDecoder.length-1; i>=0; i--)
			if (symbolDecoder[i] instanceof SymbolPermuteDecoder)
				((SymbolPermuteDecoder) symbolDecoder[i]).permuteDecode(dst, in);
			else
				dst=symbolDecoder[i].decode(dst, in);
		return dst;
	}
}
