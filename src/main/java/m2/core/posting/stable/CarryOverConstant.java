package m2.core.posting.stable;

/**
 * Masks and width tables of the carry-over chunk code (CarryOverPostingIterator reads it,
 * CarryOverPostingEncoder writes it).
 * <p>
 * A table is read at [(previous width << 2) + 2-bit selector] and gives the width of the values
 * that follow; row 33 is the start row. The *_30 tables serve a selector at the bottom of a fresh
 * word (30 bits left for values), the *_32 tables a selector in the spare bits of the current
 * word (the values may go into a fresh 32-bit word). Every row of a *_30 table offers width 30
 * and every row of a *_32 table width 32, so any value fits somewhere. The small tables step the
 * width by one for close postings; the big tables also offer 30 in every *_32 row, which lets the
 * encoder place one value above 30 bits (a gap over 2^30) wherever it stands.
 */
public abstract class CarryOverConstant {

	/** bitMask[b] keeps the low b bits; bitMask[32] keeps all. */
	protected static final int[] bitMask = new int[33];

	protected static final int START_ROW = 33;

	protected static final byte[] trans_B1_30_small = new byte[(START_ROW + 1) << 2];
	protected static final byte[] trans_B1_30_big = new byte[(START_ROW + 1) << 2];
	protected static final byte[] trans_B1_32_small = new byte[(START_ROW + 1) << 2];
	protected static final byte[] trans_B1_32_big = new byte[(START_ROW + 1) << 2];

	static {
		for (int b = 0; b < 32; b++)
			bitMask[b] = (1 << b) - 1;
		bitMask[32] = -1;

		for (int p = 1; p <= 32; p++) {
			int q = Math.min(p, 30);
			row(trans_B1_32_small, p, p - 1, p, p + 1, 32);
			row(trans_B1_30_small, p, q - 1, q, q + 1, 30);
			row(trans_B1_32_big, p, p - 2, p, 30, 32);
			row(trans_B1_30_big, p, q - 2, q, q + 2, 30);
		}
		row(trans_B1_32_small, START_ROW, 1, 2, 4, 32);
		row(trans_B1_30_small, START_ROW, 1, 2, 4, 30);
		row(trans_B1_32_big, START_ROW, 4, 8, 30, 32);
		row(trans_B1_30_big, START_ROW, 4, 8, 16, 30);
		// Width 0 never occurs; row 0 only keeps the tables whole.
		row(trans_B1_32_small, 0, 1, 2, 4, 32);
		row(trans_B1_30_small, 0, 1, 2, 4, 30);
		row(trans_B1_32_big, 0, 4, 8, 30, 32);
		row(trans_B1_30_big, 0, 4, 8, 16, 30);
	}

	// Widths are kept within 1..max of the table (the last one given).
	private static void row(byte[] table, int previous, int w0, int w1, int w2, int max) {
		int[] w = { w0, w1, w2, max };
		for (int sel = 0; sel < 4; sel++)
			table[(previous << 2) + sel] = (byte) Math.max(1, Math.min(w[sel], max));
	}
}
