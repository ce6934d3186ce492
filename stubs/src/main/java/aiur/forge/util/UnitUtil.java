/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): sizes written with a
 * unit. "8192" is 8192 bytes; K, M, G and T (either case, an optional B after them) multiply by
 * 1024, 1024^2, 1024^3 and 1024^4: "8K" is 8192, "512M" is 536870912. Anything else throws
 * NumberFormatException.
 */
package aiur.forge.util;

public class UnitUtil {

	public static long toLong(String size) {
		String s = size.trim().toUpperCase();
		if (s.endsWith("B") && s.length() > 1 && "KMGT".indexOf(s.charAt(s.length() - 2)) >= 0) {
			s = s.substring(0, s.length() - 1);
		}
		int unit = s.isEmpty() ? -1 : "KMGT".indexOf(s.charAt(s.length() - 1));
		if (unit < 0) {
			return Long.parseLong(s);
		}
		long n = Long.parseLong(s.substring(0, s.length() - 1).trim());
		return Math.multiplyExact(n, 1L << (10 * (unit + 1)));
	}

	/** Throws ArithmeticException when the size does not fit in an int. */
	public static int toInt(String size) {
		return Math.toIntExact(toLong(size));
	}
}
