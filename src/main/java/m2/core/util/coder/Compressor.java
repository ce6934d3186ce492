/*
 * Contract for writing one symbol array to an output stream in compressed form.
 */
package m2.core.util.coder;

import java.io.IOException;
import java.io.OutputStream;

import m2.core.util.container.SymbolArray;

public interface Compressor {

	public void encode(SymbolArray src, OutputStream out) throws IOException;
}
