/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): splitting a string.
 */
package aiur.forge.util;

import java.util.ArrayList;
import java.util.List;

public class StringTokenizer {

	/** The parts between delim chars, empty parts kept: "1~" gives "1" and "". */
	public static char[][] token(String s, char delim) {
		List<char[]> parts = new ArrayList<char[]>();
		int from = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == delim) {
				parts.add(s.substring(from, i).toCharArray());
				from = i + 1;
			}
		}
		return parts.toArray(new char[parts.size()][]);
	}
}
