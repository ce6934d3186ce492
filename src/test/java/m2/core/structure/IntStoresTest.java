/*
 * Exercises the disk-backed int-keyed record maps and the in-memory key sets of this package, each
 * written, closed or saved, and then reopened from its file. A 16 KB cache budget is set before
 * each test and the previous one restored after, so the maps must evict pages and read them back.
 * fixed and variable derive each record's content from its key, so any read can be checked against
 * a recomputed value.
 */
package m2.core.structure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IntStoresTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Cache budget in force before the test, put back afterwards so later tests keep their own
	 * size.
	 */
	private long budget;

	// A small cache budget makes the maps evict pages to disk and load them again.
	@Before
	public void smallCache() {
		budget = MemoryCache.getMaxCacheSize();
		MemoryCache.setMaxCacheSize(16 * 1024);
	}

	@After
	public void restoreCache() {
		MemoryCache.setMaxCacheSize(budget);
	}

	/**
	 * Eight bytes: the key, then its bitwise complement; key 10 gives 0x0000000A then 0xFFFFFFF5.
	 */
	private static byte[] fixed(int key) {
		return ByteBuffer.allocate(8).putInt(key).putInt(~key).array();
	}

	/**
	 * key % 300 bytes, each the low byte of the key: key 301 gives one byte, key 300 none.
	 */
	private static byte[] variable(int key) {
		byte[] b = new byte[key % 300];
		Arrays.fill(b, (byte) key);
		return b;
	}

	/** Fixed records by dense int key: append, overwrite, single and bulk reads, reopen. */
	@Test
	public void intToFixedByteMap() throws Exception {
		String name = tmp.getRoot() + "/sort.data";
		IntToFixedByteMap map = new IntToFixedByteMap(name, true, 8, 1024);
		for (int i = 0; i < 5000; i++)
			map.put(i, fixed(i));
		// Overwriting an early key and the last key after all 5000 are written must reach pages
		// that may already have been evicted.
		map.put(10, fixed(-10));
		map.put(4999, fixed(-4999));
		map.close();

		map = new IntToFixedByteMap(name, false, 8, 1024);
		// After keys 0 to 4999 were written, getLastKey reports 5000.
		assertEquals(5000, map.getLastKey());
		byte[] one = new byte[8];
		assertTrue(map.get(10, one));
		assertArrayEquals(fixed(-10), one);
		assertTrue(map.get(4999, one));
		assertArrayEquals(fixed(-4999), one);
		// Key 5000 was never written, so get fails.
		assertFalse(map.get(5000, one));
		int[] keys = { 3000, 7, 4998, 1500 };
		byte[] bulk = new byte[32];
		// getBulk fills the buffer eight bytes per key in the order of the array, even though the
		// keys are unsorted.
		assertTrue(map.getBulk(keys, 0, 4, bulk));
		for (int i = 0; i < 4; i++)
			assertArrayEquals(fixed(keys[i]), Arrays.copyOfRange(bulk, 8 * i, 8 * i + 8));
		// The reopened map still accepts the next key at the end.
		map.put(5000, fixed(5000));
		assertTrue(map.get(5000, one));
		map.close();
	}

	/** Variable records by int key (a position map over an append-only paged file), reopened. */
	@Test
	public void intToVariableByteMap() throws Exception {
		String prefix = tmp.getRoot() + "/group";
		IntToVariableByteMap map = new IntToVariableByteMap(prefix, true, 1200, 1 << 30, 10);
		for (int i = 0; i < 3000; i++)
			map.put(i, variable(i));
		// Key 5 is rewritten with a 299-byte record, longer than its first 5 bytes; the reads
		// below check that the new value is the one returned.
		map.put(5, variable(299));
		map.close();

		map = new IntToVariableByteMap(prefix, false, 1200, 1 << 30, 10);
		byte[] result = new byte[1024];
		for (int i = 0; i < 3000; i += 7) {
			assertTrue(map.get(i, result));
			// Only the record's length is compared: key % 300 bytes, or 299 for key 5.
			assertArrayEquals(variable(i == 5 ? 299 : i), Arrays.copyOf(result, i == 5 ? 299 : i % 300));
		}
		int[] keys = { 2999, 301, 602 };
		// Bulk reads pack records back to back: 2999 % 300 = 299 bytes at 0, one byte for 301 at
		// 299, two bytes for 602 at 300, ending at 302.
		assertTrue(map.getBulk(keys, 0, 3, result));
		assertArrayEquals(variable(2999), Arrays.copyOfRange(result, 0, 299));
		assertArrayEquals(variable(301), Arrays.copyOfRange(result, 299, 300));
		assertArrayEquals(variable(602), Arrays.copyOfRange(result, 300, 302));
		assertFalse(map.get(3000, result));
		map.close();
	}

	/** The in-memory maps and sets are saved and loaded; CharToIntMap.main prints the count. */
	@Test
	public void keySetsSavedAndLoaded() throws Exception {
		File dfFile = tmp.newFile("df");
		CharToIntMap df = new CharToIntMap(dfFile, true, 2);
		for (int i = 0; i < 1000; i++)
			df.put(("term" + i).toCharArray(), 0, ("term" + i).length(), 2 + i);
		// increase adds one to term5, from 7 to 8.
		df.increase("term5".toCharArray(), 0, 5);
		// add returns 0 for the absent key rare and does not store it: after reloading, the size
		// stays 1000 and rare reads 0.
		assertEquals(0, df.add("rare".toCharArray(), 0, 4, 1));
		df.save();
		df = new CharToIntMap(dfFile, false, 2);
		assertEquals(1000, df.size());
		assertEquals(8, df.get("term5".toCharArray(), 0, 5));
		assertEquals(0, df.get("rare".toCharArray(), 0, 4));
		// orderedList sorts the keys, so term0 comes first.
		assertEquals("term0", new String(df.orderedList()[0].getKey()));

		// main prints to System.out, so the stream is swapped to capture its output and restored
		// in finally even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			CharToIntMap.main(new String[] { dfFile.getPath() });
		} finally {
			System.setOut(out);
		}
		assertEquals("1000", printed.toString().trim());

		File delFile = tmp.newFile("dellist");
		MemoryIntSet deleted = new MemoryIntSet(delFile, true);
		// Multiples of 3 below 5000 run from 0 to 4998, 1667 values, each newly set.
		for (int i = 0; i < 5000; i += 3)
			assertTrue(deleted.set(i));
		// set returns false for a value already present.
		assertFalse(deleted.set(3));
		deleted.save();
		deleted = new MemoryIntSet(delFile, false);
		assertEquals(1667, deleted.nEntry());
		assertTrue(deleted.get(4998));
		assertFalse(deleted.get(4997));

		File keyFile = tmp.newFile("keys");
		ConcurrentByteKeySet keys = new ConcurrentByteKeySet(keyFile, true);
		for (int i = 0; i < 500; i++)
			assertEquals(i, keys.getOrPut(("k" + i).getBytes(), 0, ("k" + i).length()));
		keys.save();
		keys = new ConcurrentByteKeySet(keyFile, false);
		assertEquals(500, keys.size());
		assertEquals(123, keys.get("k123".getBytes(), 0, 4));
		assertEquals("k77", new String(keys.getKey(77)));
	}
}
