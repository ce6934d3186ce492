package m2.core.structure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import aiur.forge.io.VirtualFileOutputStream;
import aiur.forge.io.VirtualRandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The paged files keep their data in a VirtualRandomAccessFile split into sub-files of a given
 * chunk size: pages and headers that cross a sub-file boundary must come back whole.
 */
public class SubFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static byte[] record(int key) {
		return ByteBuffer.allocate(8).putInt(key).putInt(~key).array();
	}

	@Test
	public void intMapAcrossSubFiles() throws Exception {
		String prefix = new File(tmp.getRoot(), "map").getPath();
		// 100-byte chunks: the 20-byte header and the 64-byte pages straddle sub-file boundaries
		IntToFixedByteMap map = new IntToFixedByteMap(prefix, true, 8, 64, 100);
		for (int key = 0; key < 200; key++)
			map.put(key, record(key));
		map.put(77, record(-77));
		map.close();
		assertTrue(new File(prefix).isFile());
		assertTrue(new File(prefix + ".16").isFile());

		map = new IntToFixedByteMap(prefix, false, 8, 64, 100);
		assertEquals(200, map.getLastKey());
		byte[] result = new byte[8];
		for (int key = 0; key < 200; key++) {
			assertTrue(map.get(key, result));
			assertArrayEquals("key " + key, record(key == 77 ? -77 : key), result);
		}
		map.close();
	}

	@Test
	public void positionReadWriteAndTruncate() throws Exception {
		String prefix = new File(tmp.getRoot(), "v").getPath();
		VirtualRandomAccessFile f = new VirtualRandomAccessFile(prefix, true, 10);
		byte[] data = new byte[35];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		f.position(0);
		f.write(data, 0, 20);
		// writes go on from the position the last one ended at
		f.write(ByteBuffer.wrap(data, 20, 15));
		assertEquals(35, f.getTotalSize());

		// a write past the end leaves zeros in the gap, in a new sub-file
		f.position(47);
		f.write(new byte[] { 9 });
		assertEquals(48, f.getTotalSize());
		assertTrue(new File(prefix + ".4").isFile());

		f.position(5);
		ByteBuffer b = ByteBuffer.allocate(50);
		assertEquals(43, f.read(b));
		assertEquals(-1, f.read(ByteBuffer.allocate(1)));
		byte[] all = new byte[43];
		System.arraycopy(data, 5, all, 0, 30);
		all[42] = 9;
		assertArrayEquals(all, Arrays.copyOf(b.array(), 43));

		f.truncate(23);
		assertEquals(23, f.getTotalSize());
		assertFalse(new File(prefix + ".3").exists());
		f.position(18);
		byte[] tail = new byte[5];
		assertEquals(5, f.read(tail));
		assertArrayEquals(new byte[] { 18, 19, 20, 21, 22 }, tail);
		f.close();

		f = new VirtualRandomAccessFile(prefix, false, 10);
		assertEquals(23, f.getTotalSize());
		f.clear();
		assertEquals(0, f.getTotalSize());
		assertFalse(new File(prefix + ".1").exists());
		f.close();
	}

	/** BulkRunManager appends runs after the length that MergingBulkRunWriter truncated to. */
	@Test
	public void appendStartsAtTruncatedLength() throws Exception {
		String prefix = new File(tmp.getRoot(), "run").getPath();
		VirtualFileOutputStream out = new VirtualFileOutputStream(prefix, false);
		out.write(new byte[300], 0, 300);
		out.close();
		VirtualRandomAccessFile f = new VirtualRandomAccessFile(prefix, false);
		f.truncate(200);
		f.close();
		out = new VirtualFileOutputStream(prefix, true);
		assertEquals(200, out.position());
		out.write(1);
		assertEquals(201, out.position());
		out.close();
	}
}
