/*
 * Contract for reading one compressed symbol array back from a buffered input stream.
 */
package m2.core.util.coder;

import aiur.forge.io.FastBufferedInputStream;

import java.io.IOException;

import m2.core.util.container.SymbolArray;

public interface Decompressor {

	public SymbolArray decode(FastBufferedInputStream in) throws IOException ;
}
