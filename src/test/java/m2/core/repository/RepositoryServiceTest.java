/*
 * Tests the sample collection's document repository through files in the DB watcher's format under
 * data/insert, data/update and data/delete. updateFromFiles loads doc-1, doc-2 and doc-3 as
 * numbers 0, 1 and 2, updates doc-2 and deletes doc-3, and the tests then check the stored fields,
 * the deleted list and the change log read by time. The mirror test writes a sync file from the
 * master's log and replays it into a second repository.
 */
package m2.core.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aiur.forge.util.vector.CharVector;
import m2.context.database.entity.CollectionStatus;
import m2.context.setting.collection.CollectionSetting;
import m2.core.repository.document.Document;
import m2.core.repository.timestamp.RepositoryTimestamp;
import m2.core.repository.timestamp.RepositoryTimestampIndex;
import m2.core.schema.DocumentSchema;
import m2.core.service.TestHome;
import m2.core.service.index.MirrorSyncInfoFile;

/**
 * The sample collection's document repository: batch updates from the DB watcher's files, the
 * change log, single documents and a mirror fed from a sync file.
 */
public class RepositoryServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CollectionSetting cs;
	private File base;

	@Before
	public void setUp() throws Exception {
		TestHome.open(tmp);
		base = tmp.newFolder("sample");
		cs = TestHome.sample(base);
	}

	/** A document in the DB watcher's format: one space before each value. */
	private static String doc(String... fieldValues) {
		// Builds, for example, doc("ID", "x") as "(DQ_DOC\n(ID\n x\n)ID\n)DQ_DOC\n"; the arguments
		// must come in name-value pairs.
		StringBuilder b = new StringBuilder("(DQ_DOC\n");
		for (int i = 0; i < fieldValues.length; i += 2)
			b.append('(').append(fieldValues[i]).append("\n ").append(fieldValues[i + 1]).append("\n)")
					.append(fieldValues[i]).append('\n');
		return b.append(")DQ_DOC\n").toString();
	}

	private void write(String dir, String text) throws IOException {
		File f = new File(base, "data/" + dir + "/w1_fi.UTF-8");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private RepositoryService open(String dir, boolean create) throws Exception {
		// Each repository lives in its own folder under base, so a master and a mirror can be open
		// at once.
		return new RepositoryService(cs, create, 0, base + "/" + dir + "/");
	}

	private static String field(RepositoryService r, Document d, String name) {
		DocumentSchema s = r.getSchema();
		return d.getString(s.get(name), s.indexOf(name));
	}

	private RepositoryService updateFromFiles() throws Exception {
		// doc-3 gives no CATEGORY, and only doc-1 gives REGDATE and TAGS.
		write("insert", doc("ID", "doc-1", "TITLE", "첫 문서\nline two", "PRICE", "100", "REGDATE", "20240101120000",
				"TAGS", "a,b") + doc("ID", "doc-2", "TITLE", "second", "PRICE", "200") + doc("ID", "doc-3", "TITLE", "third"));
		// Only PRICE changes in the stored doc-2, because TITLE is not a mutable field.
		write("update", doc("ID", "doc-2", "TITLE", "not mutable", "PRICE", "250"));
		// The unknown ID on the second line is ignored and does not stop the run.
		write("delete", "doc-3\nno-such-doc\n");
		RepositoryService r = open("repository", true);
		r.updateRepository(base + "/data", new CollectionStatus("sample"));
		return r;
	}

	@Test
	public void batchUpdateFromFilesAndChangeLog() throws Exception {
		// One millisecond earlier, because entries logged at exactly the given time are skipped by
		// the lookup.
		long before = System.currentTimeMillis() - 1;
		RepositoryService r = updateFromFiles();
		r.close();

		r = open("repository", false);
		// Three documents were added, so the last document id is 3 while they hold numbers 0 to 2;
		// a deletion does not lower it.
		assertEquals(3, r.getLastDocumentId());
		Document d1 = r.getDocument("doc-1".toCharArray());
		assertEquals("첫 문서\nline two", field(r, d1, "TITLE"));
		// CATEGORY was not given, so it holds the field's default.
		assertEquals("ETC", field(r, d1, "CATEGORY"));
		assertEquals("20240101120000", field(r, d1, "REGDATE"));
		assertEquals("a,b", field(r, d1, "TAGS"));
		Document d2 = r.getDocument(1);
		assertEquals("250", field(r, d2, "PRICE"));
		assertEquals("second", field(r, d2, "TITLE"));
		assertTrue(r.getDelList().get(2));
		assertNull(r.getDocument("doc-9".toCharArray()));

		// The added range is half-open, 0 to 3, and the update and the delete each appear once by
		// number.
		RepositoryTimestamp t = r.getTimestampAfterTime(before);
		assertEquals(0, t.addStartDocId);
		assertEquals(3, t.addEndDocId);
		assertEquals(1, t.updatedDocs.size());
		assertEquals(1, t.updatedDocs.get(0));
		assertEquals(1, t.deletedDocs.size());
		assertEquals(2, t.deletedDocs.get(0));

		// A second run adds doc-4 and replaces doc-1; only that run is logged after the first.
		long between = System.currentTimeMillis();
		for (String dir : new String[] { "insert", "update", "delete" })
			new File(base, "data/" + dir + "/w1_fi.UTF-8").delete();
		// Makes the second run's log entries fall strictly after between.
		Thread.sleep(2);
		write("insert", doc("ID", "doc-4", "TITLE", "fourth") + doc("ID", "doc-1", "TITLE", "first again"));
		r.updateRepository(base + "/data", new CollectionStatus("sample"));
		assertEquals("first again", field(r, r.getDocument("doc-1".toCharArray()), "TITLE"));
		assertTrue(r.getDelList().get(0));
		t = r.getTimestampAfterTime(between);
		// doc-4 takes number 3 and the new doc-1 takes number 4, so the added range is 3 to 5.
		assertEquals(3, t.addStartDocId);
		assertEquals(5, t.addEndDocId);
		// The replaced doc-1's old number is logged as deleted.
		assertEquals(1, t.deletedDocs.size());
		assertEquals(0, t.deletedDocs.get(0));
		// Null when nothing was logged after the given time.
		assertNull(r.getTimestampAfterTime(System.currentTimeMillis() + 1000));
		r.close();
	}

	@Test
	public void unknownIdsAreLeftAlone() throws Exception {
		RepositoryService r = updateFromFiles();
		assertEquals(-1, r.deleteDocument(new CharVector("doc-9")));
		Document d = r.getDocument(0).copy();
		// A copy of document 0 is given an ID that is not stored, so updateDocument has nothing to
		// replace, returns -1 and adds nothing.
		d.setField(0, r.getSchema().getField(0).toByte("doc-9".toCharArray()));
		assertEquals(-1, r.updateDocument(d));
		assertEquals(3, r.getLastDocumentId());
		assertNull(r.getDocument(3));
		r.close();
	}

	/** Entries logged in the same millisecond all lie at or before that time. */
	@Test
	public void indexAfterTimeSkipsEveryEntryOfThatTime() throws Exception {
		RepositoryTimestampIndex index = new RepositoryTimestampIndex(new File(base, "t.index"), true);
		index.add(10, 20);
		index.add(10, 40);
		index.add(10, 60);
		// All three entries share time 10, so the index after that time is 3, the position past
		// the last of them.
		assertEquals(3, index.indexAfterTime(10));
	}

	@Test
	public void mirrorFromSyncFile() throws Exception {
		RepositoryService master = updateFromFiles();
		RepositoryTimestamp t = master.getTimestampAfterTime(0);
		// What the master's sync file builder writes: the added, updated and deleted documents.
		new MirrorSyncInfoFile(cs, true).writeDocs(t.getAddedDocumentProvider(master.getRepositoryFile()),
				t.updatedDocs, t.getUpdatedDocumentProvider(master.getRepositoryFile()), t.deletedDocs);

		RepositoryService mirror = open("mirror", true);
		// The second argument is true when the sync file is written and false when it is read
		// back.
		MirrorSyncInfoFile sync = new MirrorSyncInfoFile(cs, false);
		mirror.updateMirrorRepository(sync);
		sync.close();
		assertEquals(3, mirror.getLastDocumentId());
		for (int i = 0; i < 3; i++)
			for (String f : new String[] { "ID", "TITLE", "PRICE", "TAGS" })
				assertEquals(field(master, master.getDocument(i), f), field(mirror, mirror.getDocument(i), f));
		assertEquals("250", field(mirror, mirror.getDocument("doc-2".toCharArray()), "PRICE"));
		// The master's deletion of doc-3 reaches the mirror, while doc-2 stays live.
		assertTrue(mirror.getDelList().get(2));
		assertFalse(mirror.getDelList().get(1));
		master.close();
		mirror.close();
	}
}
