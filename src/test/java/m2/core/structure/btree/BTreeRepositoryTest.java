/*
 * Tests the on-disk B-tree of byte keys and values: the single-key operations, listing keys to the
 * right, the entry count, reopening from its files and the main entry point, then a random
 * workload on small pages. key gives fixed-width zero-padded keys, so byte order matches numeric
 * order and ranges can be checked by number. find turns a lookup into the value string, or null
 * when the key is missing.
 */
package m2.core.structure.btree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import aiur.forge.util.vector.ByteVector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BTreeRepositoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static byte[] key(int i) {
		return String.format("key%04d", i).getBytes();
	}

	private static String find(BTreeRepository bt, byte[] key) throws Exception {
		ByteVector result = new ByteVector();
		return bt.find(key, result) ? result.toString() : null;
	}

	/**
	 * Insert, replace, insert-if-absent, delete, keys listed to the right across leaves, the entry
	 * count, reopening from disk, and main printing the leaf entries.
	 */
	@Test
	public void insertFindReplaceDeleteReopen() throws Exception {
		String prefix = tmp.getRoot() + "/words";
		BTreeRepository bt = new BTreeRepository(prefix, true);
		// The 200-character pad makes each value large, so 500 inserts fill more than ten pages.
		String pad = new String(new char[200]).replace('\0', 'p');
		for (int i = 0; i < 500; i++)
			assertTrue(bt.insertOverride(key(i), ("v" + i + pad).getBytes()));
		assertTrue(bt.getPageCount() > 10);

		// insertOverride replaces the existing value of key 7 and still returns true.
		assertTrue(bt.insertOverride(key(7), "new".getBytes()));
		// insertIfAbsent refuses key 8, which exists, and its value stays v8 plus the pad.
		assertFalse(bt.insertIfAbsent(key(8), "other".getBytes()));
		assertTrue(bt.insertUpdate(key(10), "updated".getBytes()));
		// insertUpdate changes only keys already present, so an absent key gives false.
		assertFalse(bt.insertUpdate("absent".getBytes(), "x".getBytes()));
		assertTrue(bt.delete(key(9)));
		// A second delete of the same key reports false.
		assertFalse(bt.delete(key(9)));
		assertEquals("new", find(bt, key(7)));
		assertEquals("v8" + pad, find(bt, key(8)));
		assertEquals("updated", find(bt, key(10)));
		assertEquals(null, find(bt, key(9)));
		// 500 inserts, one deletion: 499; replacing and updating keys does not change the count.
		assertEquals(499, bt.getEntrySize());

		// Four keys from key0006 inclusive; key0009 is skipped because it was deleted.
		ByteVector[] right = bt.findRightKeys(key(6), 0, 4);
		assertEquals(4, right.length);
		assertEquals("key0006 key0007 key0008 key0010", right[0] + " " + right[1] + " " + right[2] + " " + right[3]);
		right = bt.findRightKeys(key(100), 0, 1000);
		// key0100 to key0499 are 400 keys, fewer than the 1000 asked for, so the array holds only
		// what exists.
		assertEquals(400, right.length);
		for (int i = 0; i < right.length; i++)
			assertEquals(new String(key(100 + i)), right[i].toString());
		// A start key that is absent gives null instead of the keys after it.
		assertEquals(null, bt.findRightKeys(key(9), 0, 3));
		bt.close();

		bt = new BTreeRepository(prefix, false);
		assertEquals(499, bt.getEntrySize());
		assertEquals("new", find(bt, key(7)));
		assertEquals("v499" + pad, find(bt, key(499)));
		bt.close();

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			// The output of main for this prefix is exactly the count 499.
			BTreeRepository.main(new String[] { prefix });
		} finally {
			System.setOut(out);
		}
		assertEquals("499", printed.toString().trim());
	}

	/**
	 * With large entries on small pages some inserts end in balance, which retries the insert from
	 * the root (here at insert 1349): the key stays findable and is counted once.
	 */
	@Test
	public void insertRetriedByBalance() throws Exception {
		// The fixed seed 17 makes the run repeatable; keys of up to 130 bytes and values of up to
		// 125 on 1024-byte pages force the balancing path.
		BTreeRepository bt = new BTreeRepository(tmp.getRoot() + "/large", true, 1024);
		Random r = new Random(17);
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < 1400; i++) {
			// A random base-36 part keeps the keys apart, and up to 124 x's make them long; the
			// count check below requires all 1400 to differ.
			String k = Integer.toString(r.nextInt(1 << 30), 36) + new String(new char[r.nextInt(125)]).replace('\0', 'x');
			String v = new String(new char[1 + r.nextInt(125)]).replace('\0', 'v');
			assertTrue(bt.insertOverride(k.getBytes(), v.getBytes()));
			keys.add(k);
		}
		// Each key is counted once, even when balance retried its insert.
		assertEquals(keys.size(), bt.getEntrySize());
		for (String k : keys)
			assertTrue(k, bt.find(k.getBytes(), new ByteVector()));
		bt.close();
	}
}
