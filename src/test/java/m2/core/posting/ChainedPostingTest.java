package m2.core.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import aiur.forge.util.VectorUtil;
import aiur.forge.util.vector.ByteVector;
import aiur.forge.util.vector.WritableByteVector;

import m2.core.index.search.MemoryVocabulary;
import m2.core.posting.bulk.AscendingPostingBtreeMerger;
import m2.core.posting.bulk.AscendingPostingBulkMergeWriter;
import m2.core.posting.stable.CarryOverPostingEncoder;
import m2.core.posting.stable.StablePostingRepository;
import m2.core.structure.CharToIntMap;
import m2.core.structure.btree.BTreeRepository;
import m2.core.structure.btree.bulk.BulkRunManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChainedPostingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void assertDescending(List<Integer> ids, TermPostingIterator it) throws Exception {
		assertEquals(ids.size(), it.left());
		for (int i = ids.size() - 1; i >= 0; i--)
			assertEquals(ids.get(i).intValue(), it.next());
		assertEquals(0, it.left());
		assertEquals(-1, it.next());
	}

	private static ChainedPosting read(BTreeRepository dynamic, ByteVector term, StablePostingRepository stable,
			CarryOverPostingEncoder encoder) throws Exception {
		WritableByteVector value = new WritableByteVector();
		if (!dynamic.find(term.vector, term.start, term.length, value))
			return new ChainedPosting(term, stable, encoder);
		value.position(value.start);
		return new ChainedPosting(term, value, stable, encoder);
	}

	/**
	 * Real-time indexing of one term, batch by batch as the index service flushes: the posting is
	 * read from its B-tree value, grows, spills full chunks and, when too large for the B-tree,
	 * moves to stable chunks; the IDs come back newest first, also after reopening. The IDs jump
	 * past 2^30 once, so one chunk holds a gap wider than 30 bits. A document added again after a
	 * flush is counted once. A cleared chunk file reopens empty.
	 */
	@Test
	public void growsFromDynamicToStable() throws Exception {
		String prefix = tmp.getRoot() + "/index.BODY";
		BTreeRepository dynamic = new BTreeRepository(prefix + ".dynamic", true);
		StablePostingRepository stable = new StablePostingRepository(prefix + ".stable", true);
		CarryOverPostingEncoder encoder = new CarryOverPostingEncoder();
		byte[] key = VectorUtil.charToByte("word".toCharArray(), 0, 4);
		ByteVector term = new ByteVector(key, 0, key.length);

		List<Integer> ids = new ArrayList<Integer>();
		int id = 0;
		for (int batch = 0; batch < 12; batch++) {
			ChainedPosting cp = read(dynamic, term, stable, encoder);
			if (batch > 0)
				assertEquals(0, cp.add(ids.get(ids.size() - 1)));
			for (int i = 0; i < 4000; i++) {
				id += 1 + (i % 7 == 0 ? 300 : i % 3);
				if (batch == 6 && i == 0)
					id += 1 << 30;
				assertEquals(1, cp.add(id));
				ids.add(id);
			}
			assertEquals(ids.size(), cp.length());
			if (cp.byteSize() > dynamic.getDataSizeLimit())
				cp.makeStable();
			byte[] value = new byte[cp.byteSize()];
			WritableByteVector out = new WritableByteVector(value, 0, value.length);
			cp.writeTo(out);
			assertEquals(value.length, out.position);
			assertTrue(dynamic.insertOverride(key, value));
		}
		assertTrue(stable.size() > 0);
		assertDescending(ids, read(dynamic, term, stable, encoder).iterator());
		dynamic.close();
		stable.close();

		dynamic = new BTreeRepository(prefix + ".dynamic", false);
		stable = new StablePostingRepository(prefix + ".stable", false);
		assertDescending(ids, read(dynamic, term, stable, encoder).iterator());
		dynamic.close();
		stable.clear();
		stable.close();
		stable = new StablePostingRepository(prefix + ".stable", false);
		assertEquals(24, stable.size());
		stable.close();
	}

	/**
	 * The bulk index build: sorted runs of postings from the memory vocabulary, 16 of them merged
	 * in place, then all merged into the dynamic B-tree and the stable chunks; the document
	 * frequency map reads the B-tree values.
	 */
	@Test
	public void bulkMergeIntoBtree() throws Exception {
		String prefix = tmp.getRoot() + "/index.TITLE";
		BulkRunManager runs = new BulkRunManager(prefix + ".temp");
		List<Integer> common = new ArrayList<Integer>();
		List<Integer> rare = new ArrayList<Integer>();
		int doc = 0;
		for (int run = 0; run < 17; run++) {
			MemoryVocabulary vocabulary = new MemoryVocabulary();
			for (int i = 0; i < 2000; i++, doc++) {
				vocabulary.addDocument(doc);
				vocabulary.addCharTerm("common".toCharArray(), 0, 6);
				common.add(doc);
				if (doc % 1000 == 7) {
					vocabulary.addCharTerm("rare".toCharArray(), 0, 4);
					rare.add(doc);
				}
			}
			runs.writeRun(vocabulary);
			runs.doPartialMerge(new AscendingPostingBulkMergeWriter());
		}
		runs.doFinalMerge(new AscendingPostingBtreeMerger(prefix, 8192, 1));
		runs.deleteAllFile();

		BTreeRepository dynamic = new BTreeRepository(prefix + ".dynamic", false);
		StablePostingRepository stable = new StablePostingRepository(prefix + ".stable", false);
		CarryOverPostingEncoder encoder = new CarryOverPostingEncoder();
		byte[] key = VectorUtil.charToByte("common".toCharArray(), 0, 6);
		assertDescending(common, read(dynamic, new ByteVector(key, 0, key.length), stable, encoder).iterator());
		key = VectorUtil.charToByte("rare".toCharArray(), 0, 4);
		assertDescending(rare, read(dynamic, new ByteVector(key, 0, key.length), stable, encoder).iterator());

		CharToIntMap df = dynamic.getDfMap(new CharToIntMap(null, true, 1), 1);
		assertEquals(common.size(), df.get("common".toCharArray(), 0, 6));
		assertEquals(rare.size(), df.get("rare".toCharArray(), 0, 4));
		dynamic.close();
		stable.close();
	}
}
