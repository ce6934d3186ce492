package m2.core.util.vector;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import aiur.forge.util.VectorUtil;

/**
 * Fixed-width numbers VectorUtil writes (id-map values, B-tree child pages, multi-value counts)
 * must read back through BackingByteVector, the base of B-tree pages and segments: big-endian,
 * with the 2-byte count unsigned.
 */
public class FixedWidthLayoutTest extends BackingByteVector {

	@Test
	public void vectorUtilMatchesBackingByteVector() {
		vector = new byte[14];
		VectorUtil.writeInt(vector, 0, 0x12345678);
		VectorUtil.writeLong(vector, 4, -0x0123456789ABCDEFL);
		VectorUtil.writeShortInt(vector, 12, 65535);
		assertEquals(0x12, vector[0]);
		assertEquals(0x12345678, readInt(0));
		assertEquals(-0x0123456789ABCDEFL, readLong(4));
		assertEquals(65535, readShortInt(12));
		assertEquals(65535, VectorUtil.readShortInt(vector, 12));

		writeInt(0, -7);
		assertEquals(-7, VectorUtil.readInt(vector, 0));
	}
}
