package test.m2.core.structure.btree;

import java.util.Random;

/**
 * Makes short random ASCII strings for the B-tree benchmarks. The seed is fixed, so every new
 * generator yields the same sequence: a read run looks up exactly the keys a write run stored.
 * Strings are 8 to 23 letters and digits long, so repeats are practically absent.
 */
public class RandomStringGenerator {
	private static final long SEED = 20040601L;
	private static final char[] SYMBOLS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
	private static final int MIN_LENGTH = 8;
	private static final int LENGTH_RANGE = 16;

	private final Random random;

	public RandomStringGenerator() {
		random = new Random(SEED);
	}

	public String generateSequence() {
		char[] s = new char[MIN_LENGTH + random.nextInt(LENGTH_RANGE)];
		for (int i = 0; i < s.length; i++)
			s[i] = SYMBOLS[random.nextInt(SYMBOLS.length)];
		return new String(s);
	}
}
