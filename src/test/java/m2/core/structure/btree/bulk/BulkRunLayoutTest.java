package m2.core.structure.btree.bulk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aiur.forge.io.VirtualRandomAccessFile;
import aiur.forge.util.ByteUtil;
import aiur.forge.util.VectorUtil;
import aiur.forge.util.vector.ByteVector;

/**
 * Runs written through ByteUtil (header, key lengths, values) must read back through
 * BulkRunReader, and readers must order keys as unsigned bytes.
 */
public class BulkRunLayoutTest {

	private static final int BLOCK = 512;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** One run of one entry: a char key, then a vb int, an int and a long value; padded to a block. */
	private static byte[] run(String key, int vb, int i, long l) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BulkRunHeader.writeHeader(out, 1);
		char[] k = key.toCharArray();
		BulkRunHeader.writeKey(out, k, 0, k.length);
		ByteUtil.writeVbInt(out, vb);
		ByteUtil.writeInt(out, i);
		ByteUtil.writeLong(out, l);
		byte[] b = new byte[BLOCK];
		System.arraycopy(out.toByteArray(), 0, b, 0, out.size());
		return b;
	}

	@Test
	public void readerReadsByteUtilLayoutAndOrdersUnsigned() throws Exception {
		// 100 chars make a 200-byte key, so the key length takes two vb bytes.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 100; i++) {
			sb.append('\uAC00');
		}
		String hangul = sb.toString();
		VirtualRandomAccessFile f = new VirtualRandomAccessFile(tmp.getRoot() + "/run", true);
		f.write(run(hangul, 300, -2, 0x0123456789ABCDEFL));
		f.write(run("A", Integer.MAX_VALUE, 1, -1L));

		BulkRunReader first = new BulkRunReader(0, f, 0, BLOCK, new ArrayList<Integer>(), BLOCK);
		BulkRunReader second = new BulkRunReader(1, f, BLOCK, BLOCK, new ArrayList<Integer>(), BLOCK);
		assertTrue(first.next());
		assertTrue(second.next());

		// The run key is the big-endian UTF-16 form that VectorUtil.charToByte gives for lookups.
		byte[] expected = VectorUtil.charToByte(hangul.toCharArray(), 0, 100);
		ByteVector key = first.getCurrentKey();
		assertTrue(key.equals(new ByteVector(expected, 0, expected.length)));
		assertEquals(hangul, new String(VectorUtil.byteToChar(key.vector, key.start, key.length)));
		assertEquals(300, first.readVbInt());
		assertEquals(-2, first.readInt());
		assertEquals(0x0123456789ABCDEFL, first.readLong());
		assertEquals(Integer.MAX_VALUE, second.readVbInt());
		assertEquals(1, second.readInt());
		assertEquals(-1L, second.readLong());

		// "A" is 00 41 and U+AC00 is AC 00: unsigned, "A" comes first.
		assertTrue(BulkRunReader.getComparator().compare(second, first) < 0);
		f.close();
	}

	@Test
	public void vbIntBytes() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteUtil.writeVbInt(out, 300);
		ByteUtil.writeVbInt(out, 0);
		assertArrayEquals(new byte[] { 0x2C, (byte) 0x82, (byte) 0x80 }, out.toByteArray());
	}
}
