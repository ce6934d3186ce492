/*
 * Decoders that read a block as bits: decode wraps the stream, lets a subclass's decodeLogic read
 * the block, then repositions the stream to the byte after the last consumed bit.
 */
package m2.core.util.coder.bit;

import aiur.forge.io.FastBufferedInputStream;
import aiur.forge.io.InputBitStream;

import java.io.IOException;

import m2.core.util.coder.Coder;
import m2.core.util.container.SymbolArray;

public abstract class BitDecoder extends Coder {

	public BitDecoder() {
		super();
	}

	public SymbolArray decode(FastBufferedInputStream in) throws IOException {
		long position = in.position();

		InputBitStream ibs = new InputBitStream(in);

		SymbolArray dst = decodeLogic(ibs);
		
		ibs.align();
		ibs.flush();

		in.position(position + (ibs.readBits() + 7) / 8);

		return dst;
	}

	protected abstract SymbolArray decodeLogic(InputBitStream ibs) throws IOException;

}
