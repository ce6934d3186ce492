/*
 * Encoders that write a block as bits: encode wraps out in a bit writer, lets a subclass's
 * encodeLogic write the block, then pads to a byte boundary and flushes.
 */
package m2.core.util.coder.bit;

import aiur.forge.io.OutputBitStream;

import java.io.IOException;
import java.io.OutputStream;

import m2.core.util.coder.Coder;
import m2.core.util.container.SymbolArray;

public abstract class BitEncoder extends Coder {

	public BitEncoder() {
		super();
	}
	
	public void encode(SymbolArray src, OutputStream out) throws IOException {
		OutputBitStream obs = new OutputBitStream(out);
		
		encodeLogic(src, obs);
		
		obs.align();
		obs.flush();
	}

	protected abstract void encodeLogic(SymbolArray src, OutputBitStream obs) throws IOException;

}
