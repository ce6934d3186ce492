/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): number parsing.
 */
package aiur.forge.util;

public class IntegerUtil {

	/** dflt when s is null or no int. */
	public static int parseInt(String s, int dflt) {
		if (s == null) {
			return dflt;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}
}
