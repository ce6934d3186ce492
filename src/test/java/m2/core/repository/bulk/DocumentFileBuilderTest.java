/*
 * Tests the offline rebuild of a repository. A source repository is loaded with 2,500 documents d0
 * to d2499 plus a second copy of d7, and d8 is deleted. DocumentFileBuilder then copies only the
 * live documents into repository1. The checks cover the numbering from 0, ID lookups across the
 * 1000-document run edges, the cleared dirty flag and a change log that spans the whole rebuilt
 * range.
 */
package m2.core.repository.bulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import m2.context.database.entity.CollectionStatus;
import m2.context.setting.collection.CollectionSetting;
import m2.core.repository.RepositoryService;
import m2.core.repository.document.Document;
import m2.core.schema.DocumentSchema;
import m2.core.service.DirtyCheckFile;
import m2.core.service.TestHome;
import m2.core.service.repository.RepositoryManager;

/**
 * Offline rebuild: the live documents of a repository copied into a fresh one, numbered from 0,
 * with the id map built from runs spilled every indexBulkFactor (1000) documents.
 */
public class DocumentFileBuilderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void rebuild() throws Exception {
		TestHome.open(tmp);
		File base = tmp.newFolder("sample");
		CollectionSetting cs = TestHome.sample(base);
		StringBuilder docs = new StringBuilder();
		// Each entry is a document in the DB watcher's format with ID dN and TITLE "title N".
		for (int i = 0; i < 2500; i++)
			docs.append("(DQ_DOC\n(ID\n d").append(i).append("\n)ID\n(TITLE\n title ").append(i).append("\n)TITLE\n)DQ_DOC\n");
		// d7 is given again (its first copy is replaced) and d8 is deleted.
		docs.append("(DQ_DOC\n(ID\n d7\n)ID\n(TITLE\n again\n)TITLE\n)DQ_DOC\n");
		write(new File(base, "data/insert/w1_fi.UTF-8"), docs.toString());
		write(new File(base, "data/delete/w1_fi.UTF-8"), "d8\n");
		RepositoryManager source = new RepositoryManager(cs, true, 0, 0);
		source.updateRepository(new CollectionStatus("sample"));

		DocumentFileBuilder builder = new DocumentFileBuilder(cs, 1, base + "/repository1");
		// buildUp reads from the source repository, so the source is closed only after the
		// builder.
		assertTrue(builder.buildUp(source));
		builder.close();
		source.close();
		// A finished build leaves the dirty flag off.
		assertFalse(new DirtyCheckFile(new File(base, "repository1/dirty.status")).isDirty());

		RepositoryService r = new RepositoryService(cs, false, 0, base + "/repository1/");
		DocumentSchema s = r.getSchema();
		// Of 2,501 documents in the source, the first copy of d7 is replaced and d8 is deleted,
		// which leaves 2,499 live documents numbered 0 to 2498.
		assertEquals(2499, r.getLastDocumentId());
		// The rebuilt repository starts with nothing marked deleted.
		assertEquals(0, r.getDelList().nEntry());
		assertEquals("d0", r.getDocument(0).getString(s.get("ID"), 0));
		// d7's first copy and d8 are dropped from source numbers 7 and 8, so d9 moves down to 7;
		// the newer d7, source number 2500, becomes 2498.
		assertEquals("d9", r.getDocument(7).getString(s.get("ID"), 0));
		// These IDs sit on both sides of the 1000-document run edges, so the id map must be
		// correct across the runs.
		for (int i : new int[] { 0, 999, 1000, 1500, 2001, 2499 }) {
			Document d = r.getDocument(("d" + i).toCharArray());
			assertEquals("title " + i, d.getString(s.get("TITLE"), 1));
		}
		assertEquals("again", r.getDocument("d7".toCharArray()).getString(s.get("TITLE"), 1));
		assertNull(r.getDocument("d8".toCharArray()));
		// The whole rebuilt range, 0 to 2499, is logged as one addition.
		assertEquals(0, r.getTimestampAfterTime(0).addStartDocId);
		assertEquals(2499, r.getTimestampAfterTime(0).addEndDocId);
		r.close();
	}
}
