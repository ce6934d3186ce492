/*
 * Compresses in two stages: each symbol encoder in turn transforms the symbol array and writes its
 * side data to a shared ReversibleByteArray. The bit encoder then writes the final array to the
 * stream. The side data goes after it. The order of the encoder array is the order in which the
 * transforms are applied.
 */
package m2.core.util.coder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import m2.core.util.coder.bit.BitEncoder;
import m2.core.util.coder.symbol.SymbolEncoder;
import m2.core.util.coder.symbol.SymbolPermuteEncoder;
import m2.core.util.container.ReversibleByteArray;
import m2.core.util.container.SymbolArray;

public class CombinedCompressor implements Compressor{
	private BitEncoder bitEncoder;
	private SymbolEncoder[] symbolEncoder;
	
	public CombinedCompressor(BitEncoder be, SymbolEncoder[] se) {
		bitEncoder=be;
		symbolEncoder=se;
	}
	
	/**
	 * Each list element is cast to String and resolved through CoderFactory. A non-String element
	 * throws ClassCastException.
	 */
	public CombinedCompressor(String mainCoder, List l) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		bitEncoder=CoderFactory.createBitEncoder(mainCoder);
		symbolEncoder=new SymbolEncoder[l.size()];
		for (int i=0; i<l.size(); i++) {
			symbolEncoder[i]=CoderFactory.createSymbolEncoder((String) l.get(i));
		}
	}
	
	public void encode(SymbolArray src, OutputStream out) throws IOException {
		ReversibleByteArray auxOut=new ReversibleByteArray();
		// Permute encoders are called without replacing src, while every other encoder returns the
		// array that the next stage works on.
		for (int i=0; i<symbolEncoder.length; i++)
			if (symbolEncoder[i] instanceof SymbolPermuteEncoder)
				((SymbolPermuteEncoder) symbolEncoder[i]).permuteEncode(src, auxOut);
			else
				src=symbolEncoder[i].encode(src, auxOut);
		bitEncoder.encode(src, out);
		// The side data follows the bit-coded block, where CombinedDecompressor reads it from the
		// same stream after the bit decoder has run.
		out.write(auxOut.getReversedBytes());
	}
}
