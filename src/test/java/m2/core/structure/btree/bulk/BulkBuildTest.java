package m2.core.structure.btree.bulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import aiur.forge.util.VectorUtil;
import aiur.forge.util.vector.ByteVector;

import m2.core.repository.bulk.DocumentIdBtreeMerger;
import m2.core.repository.bulk.DocumentIdBulkMergeWriter;
import m2.core.repository.bulk.DocumentIdBulkWriter;
import m2.core.structure.ConcurrentByteKeySet;
import m2.core.structure.btree.BTreeRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BulkBuildTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The id-map build: 17 sorted runs of key ids, the first 16 merged in place into one, then all
	 * merged into a B-tree of several levels that BTreeRepository opens. A key in two runs keeps
	 * the id of the earlier run.
	 */
	@Test
	public void runsSortedMergedIntoBtree() throws Exception {
		String base = tmp.getRoot().getPath();
		BulkRunManager runs = new BulkRunManager(base + "/ids.temp");
		ConcurrentByteKeySet keys = new ConcurrentByteKeySet(null, true);
		int[] ids = new int[17 * 300];
		for (int run = 0; run < 17; run++) {
			for (int i = run; i < ids.length; i += 17) {
				byte[] k = String.format("id-%05d", ids.length - i).getBytes();
				ids[i] = keys.getOrPut(k, 0, k.length);
			}
			byte[] dup = "dup".getBytes();
			keys.getOrPut(dup, 0, dup.length);
			runs.writeRun(new DocumentIdBulkWriter(keys));
			runs.doPartialMerge(new DocumentIdBulkMergeWriter());
			keys.clear(true);
		}
		runs.doFinalMerge(new DocumentIdBtreeMerger(base + "/ids", 1024, 1.0f));
		runs.deleteAllFile();

		BTreeRepository bt = new BTreeRepository(base + "/ids", false, 1024);
		assertTrue(bt.getBtreeLevel() >= 2);
		ByteVector value = new ByteVector();
		for (int i = 0; i < ids.length; i++) {
			assertTrue(bt.find(String.format("id-%05d", ids.length - i).getBytes(), value));
			assertEquals(ids[i], VectorUtil.readInt(value.vector, value.start));
		}
		assertTrue(bt.find("dup".getBytes(), value));
		assertEquals(300, VectorUtil.readInt(value.vector, value.start));
		bt.close();
	}
}
