/*
 * Builds coders by reflection: the name is placed between the bit or symbol package prefix and the
 * suffix Encoder or Decoder, that class is loaded and its no-argument constructor is run, and the
 * new object is cast to the matching interface. A class that does not implement that interface
 * fails at the cast with a ClassCastException.
 */
package m2.core.util.coder;

import m2.core.util.coder.bit.BitDecoder;
import m2.core.util.coder.bit.BitEncoder;
import m2.core.util.coder.symbol.SymbolDecoder;
import m2.core.util.coder.symbol.SymbolEncoder;

public class CoderFactory {
	private static final String coderPrefix="m2.core.util.coder";
	private static final String bitCoderPrefix=coderPrefix+".bit";
	private static final String symbolCoderPrefix=coderPrefix+".symbol";
	
	public static final BitEncoder createBitEncoder(String name) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// For example, the name X resolves to m2.core.util.coder.bit.XEncoder, so the name is
		// case-sensitive and must not carry the suffix itself.
		Class c = Class.forName(bitCoderPrefix+'.'+name+"Encoder");
		Object o = c.newInstance();
		return (BitEncoder) o;
	}

	public static final SymbolEncoder createSymbolEncoder(String name) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		Class c = Class.forName(symbolCoderPrefix+'.'+name+"Encoder");
		Object o = c.newInstance();
		return (SymbolEncoder) o;
	}
	
	public static final BitDecoder createBitDecoder(String name) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		Class c = Class.forName(bitCoderPrefix+'.'+name+"Decoder");
		Object o = c.newInstance();
		return (BitDecoder) o;
	}

	public static final SymbolDecoder createSymbolDecoder(String name) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		Class c = Class.forName(symbolCoderPrefix+'.'+name+"Decoder");
		Object o = c.newInstance();
		return (SymbolDecoder) o;
	}
}
