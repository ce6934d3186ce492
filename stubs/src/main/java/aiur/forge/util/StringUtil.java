/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): text for messages.
 */
package aiur.forge.util;

public class StringUtil {

	/** The words joined with ", ". */
	public static String toString(char[][] words) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < words.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(words[i]);
		}
		return sb.toString();
	}
}
