/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): array growth and tests.
 */
package aiur.forge.util;

import java.util.Arrays;

public class ArrayUtil {

	/** A copy n entries longer. */
	public static int[] reallocIncrease(int[] a, int n) {
		return Arrays.copyOf(a, a.length + n);
	}

	/** A copy n entries longer. */
	public static long[] reallocIncrease(long[] a, int n) {
		return Arrays.copyOf(a, a.length + n);
	}

	/** a itself when it holds n bytes, else a copy of length n. */
	public static byte[] ensureCapacity(byte[] a, int n) {
		return a.length >= n ? a : Arrays.copyOf(a, n);
	}

	/** Whether the len bytes from off are all 0. */
	public static boolean isEmpty(byte[] a, int off, int len) {
		for (int i = off; i < off + len; i++) {
			if (a[i] != 0) {
				return false;
			}
		}
		return true;
	}
}
