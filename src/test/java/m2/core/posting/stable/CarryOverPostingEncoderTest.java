package m2.core.posting.stable;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class CarryOverPostingEncoderTest {

	private final CarryOverPostingEncoder encoder = new CarryOverPostingEncoder();

	/** Encodes the IDs (descending) and reads them back; the reader must use every byte. */
	private void roundTrip(int... ids) throws Exception {
		encoder.init();
		for (int id : ids)
			assertEquals(1, encoder.add(id));
		assertEquals(true, encoder.encode());
		ByteBuffer chunk = ByteBuffer.allocate(encoder.toByteBuffer().limit());
		chunk.put(encoder.toByteBuffer()).flip();
		CarryOverPostingIterator it = new CarryOverPostingIterator(chunk);
		assertEquals(ids.length, it.left());
		for (int id : ids)
			assertEquals(id, it.next());
		assertEquals(-1, it.next());
		assertEquals(0, chunk.remaining());
	}

	/**
	 * Chunk edges: one ID, a full chunk of neighbours, widths that grow and shrink, and gaps
	 * over 2^30 (which only a selector in the current word can announce) first, last and after a
	 * 30-bit gap.
	 */
	@Test
	public void chunksReadBack() throws Exception {
		roundTrip(0);
		roundTrip(Integer.MAX_VALUE);
		int[] full = new int[StablePostingEncoder.MAX_POSTING_LENGTH];
		for (int i = 0; i < full.length; i++)
			full[i] = 3 * full.length - (i % 100 == 0 ? 3 * i : 3 * i + 1);
		roundTrip(full);
		int[] mixed = new int[3000];
		long id = Integer.MAX_VALUE;
		for (int i = 0; i < mixed.length; i++) {
			mixed[i] = (int) id;
			id -= 1 + ((i / 50) % 2 == 0 ? i % 5 : (i * 7919L) % 300000);
		}
		roundTrip(mixed);
		int max = Integer.MAX_VALUE;
		roundTrip(max, 0);
		roundTrip(max, max - 1, max - 2, 5, 4, 3, 0);
		roundTrip(max, max - (1 << 29) - 5, 0);
		roundTrip(max, max - 3, max - (1 << 29) - 5, 0);
	}
}
