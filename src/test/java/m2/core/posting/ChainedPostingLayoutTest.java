package m2.core.posting;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import aiur.forge.util.VectorUtil;
import aiur.forge.util.vector.ByteVector;
import aiur.forge.util.vector.WritableByteVector;

/**
 * A B-tree posting value: byteSize must equal what writeTo writes into a WritableByteVector (the
 * B-tree reserves exactly that), the value reads back through the same vector, and its first vb
 * int is the df that BTreeBucket reads with VectorUtil.readVbInt.
 */
public class ChainedPostingLayoutTest {

	private static WritableByteVector write(ChainedPosting p) throws Exception {
		int size = p.byteSize();
		WritableByteVector v = new WritableByteVector(new byte[size + 3], 3, size);
		p.writeTo(v);
		assertEquals(3 + size, v.position);
		return v;
	}

	@Test
	public void writeSizeReadBack() throws Exception {
		ByteVector term = new ByteVector(new byte[] { 0, 0x41 }, 0, 2);
		int[] docs = { 0, 5, 300, 20000, 3000000, 400000000 };
		ChainedPosting p = new ChainedPosting(term, null, null);
		for (int d : docs) {
			p.add(d);
		}
		WritableByteVector v = write(p);
		assertEquals(docs.length, VectorUtil.readVbInt(v.vector, v.start));

		v.position(v.start);
		TermPostingIterator it = new ChainedPosting(term, v, null, null).iterator();
		for (int i = docs.length - 1; i >= 0; i--) {
			assertEquals(docs[i], it.next());
		}
		assertEquals(-1, it.next());

		// An empty posting stores last document -1, which takes five vb bytes.
		WritableByteVector empty = write(new ChainedPosting(term, null, null));
		empty.position(empty.start);
		assertEquals(-1, new ChainedPosting(term, empty, null, null).last());
	}
}
