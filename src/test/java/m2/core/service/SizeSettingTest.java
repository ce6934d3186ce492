package m2.core.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import aiur.forge.util.UnitUtil;

/**
 * Size settings (cache size, buffer size, B-tree page size, file chunk size) are read with
 * UnitUtil: a plain number is bytes, K/M/G multiply by powers of 1024.
 */
public class SizeSettingTest {

	@Test
	public void sizes() {
		assertEquals(8192, UnitUtil.toInt("8192"));
		assertEquals(8192, UnitUtil.toInt("8K"));
		assertEquals(1 << 30, UnitUtil.toInt("1g"));
		assertEquals(512L * 1024 * 1024, UnitUtil.toLong("512M"));
		assertEquals(4L << 30, UnitUtil.toLong("4GB"));
	}

	@Test(expected = ArithmeticException.class)
	public void intOverflow() {
		UnitUtil.toInt("4G");
	}
}
