/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): char and char-array
 * helpers. Digits and letters are the ASCII ones.
 */
package aiur.forge.util;

public class CharUtil {

	public static boolean isSpace(char c) {
		return Character.isWhitespace(c);
	}

	public static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/** The value of an ASCII digit. */
	public static int digit(char c) {
		return c - '0';
	}

	public static boolean isAlpha(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	public static boolean isAlphaNumeric(char c) {
		return isAlpha(c) || isDigit(c);
	}

	/** A name of ASCII letters, digits and '_', not empty. */
	public static boolean isValidId(String id) {
		if (id == null || id.isEmpty()) {
			return false;
		}
		for (int i = 0; i < id.length(); i++) {
			char c = id.charAt(i);
			if (!isAlphaNumeric(c) && c != '_') {
				return false;
			}
		}
		return true;
	}

	/** A copy without the spaces at both ends. */
	public static char[] trim(char[] c) {
		int from = 0;
		int to = c.length;
		while (from < to && isSpace(c[from])) {
			from++;
		}
		while (to > from && isSpace(c[to - 1])) {
			to--;
		}
		char[] result = new char[to - from];
		System.arraycopy(c, from, result, 0, result.length);
		return result;
	}

	/** A new array, upper-cased. */
	public static char[] getUpperCase(char[] c) {
		char[] result = c.clone();
		toUpperCase(result);
		return result;
	}

	/** Upper-cases in place. */
	public static void toUpperCase(char[] c) {
		for (int i = 0; i < c.length; i++) {
			c[i] = Character.toUpperCase(c[i]);
		}
	}

	/** Char by char, then the shorter first. */
	public static int compareTo(char[] a, char[] b) {
		int n = Math.min(a.length, b.length);
		for (int i = 0; i < n; i++) {
			if (a[i] != b[i]) {
				return a[i] - b[i];
			}
		}
		return a.length - b.length;
	}

	public static int compareToIgnoreCase(char[] a, char[] b) {
		int n = Math.min(a.length, b.length);
		for (int i = 0; i < n; i++) {
			char x = Character.toUpperCase(a[i]);
			char y = Character.toUpperCase(b[i]);
			if (x != y) {
				return x - y;
			}
		}
		return a.length - b.length;
	}

	public static boolean isCharEquals(char[] a, int aStart, int aLen, char[] b, int bStart, int bLen) {
		if (aLen != bLen) {
			return false;
		}
		for (int i = 0; i < aLen; i++) {
			if (a[aStart + i] != b[bStart + i]) {
				return false;
			}
		}
		return true;
	}
}
