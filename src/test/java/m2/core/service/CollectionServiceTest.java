/*
 * Runs a sample collection through its life in the core, starting with a clean open. Documents are
 * loaded from an insert data file and synchronized into the index, a field stopword dictionary is
 * changed, and the repository is rebuilt and fully indexed into slot 1, followed by the change to
 * it and a reopen. The second test does the same through the CoreService singleton, including a
 * stop and restart and taking the collection out of the collection list and back in. Every test
 * gets a fresh home with the symbol maps installed in it. Results are compared as the first field
 * of each hit, space-separated in result order.
 */
package m2.core.service;

import static m2.core.service.index.SampleIndex.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aiur.nexus.setting.client.SettingManagerClient;
import m2.context.database.entity.CollectionStatus;
import m2.context.msg.StopwordDictionary;
import m2.context.msg.protocol.query.Query;
import m2.context.setting.collection.CollectionSetting;
import m2.core.index.FullIndexer;
import m2.core.repository.provider.DirectSequencialDocumentProvider;
import m2.core.search.symbolmap.SymbolMapHome;
import m2.core.service.index.LocalIndexSynchronizer;
import m2.core.service.index.SampleIndex;
import m2.core.service.repository.RepositoryManager;
import m2.core.service.repository.RepositoryRebuilder;

/**
 * A collection opened by the core: clean start, documents from the data files, a rebuild into
 * the other slot and the change to it, the field stopword reload; and the core service that
 * holds the collections of this server.
 */
public class CollectionServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;
	private String oldHome;

	@Before
	public void setUp() throws Exception {
		home = TestHome.open(tmp);
		oldHome = SymbolMapHome.install(home);
	}

	@After
	public void tearDown() {
		SymbolMapHome.restore(oldHome);
	}

	private static String ids(CollectionService c, Query q) throws Exception {
		String ids = "";
		// The search gives the hits, the repository turns them into documents, and the first field
		// of each, trimmed, is taken as the document name.
		for (char[][] d : c.getRepository().getDocument(c.getIndex().searchIndex(q)).getResultDocument())
			ids += new String(d[0]).trim() + " ";
		return ids.trim();
	}

	/** the sample documents into an open collection, through its data files */
	private static void update(CollectionService c) throws Exception {
		// The data directories must exist before the file is written into data/insert.
		RepositoryManager.initDataDirs(c.getBaseDirectory());
		Files.write(new File(c.getBaseDirectory(), "data/insert/w1_fi.UTF-8").toPath(),
				SampleIndex.DOCS.getBytes(StandardCharsets.UTF_8));
		// The repository takes in the data file first; only then can the index synchronizer read
		// the new documents from it.
		c.getRepository().updateRepository(new CollectionStatus("sample"));
		new LocalIndexSynchronizer(c.getRepository(), c.getIndex()).synchronize(new CollectionStatus("sample"));
	}

	@Test
	public void cleanOpenRebuildAndChange() throws Exception {
		CollectionSetting cs = TestHome.sample(new File(SettingManagerClient.getInstance().getAbsolutePrefix()
				+ "/collections/sample"));
		new File(cs.getBaseDirectory()).mkdirs();
		// A lock is left in the directory before the open; a fresh lock succeeding afterwards
		// shows it is no longer held once the collection is open.
		new CollectionLock(cs.getBaseDirectory()).lock();
		CollectionService c = new CollectionService(cs, "main", 1 << 20, true);
		assertEquals(0, c.getSequence());
		assertEquals(0, c.getTotalDocuments());
		assertTrue(new CollectionLock(cs.getBaseDirectory()).lock());
		update(c);
		assertEquals(8, c.getActualDocuments());
		assertEquals("d4", ids(c, query("TEXT:all:quick,car")));

		// a new field stopword dictionary takes effect on reload
		StopwordDictionary words = new StopwordDictionary(1);
		words.add("CAR");
		c.getFieldStopword().replace(new String[] { "TEXT" }, new StopwordDictionary[] { words });
		Query q = query("TEXT:all:quick,car");
		q.setSearchOption(Query.STOPWORD_EXTEND);
		// Replacing the dictionary alone does not change the result; the reload below is what
		// widens it.
		assertEquals("d4", ids(c, q));
		c.reloadfieldStopwordManager();
		assertEquals("d4 d0", ids(c, q));

		// rebuild the repository and the index into slot 1, then change to it
		c.getRepository().flush();
		RepositoryRebuilder rebuilder = new RepositoryRebuilder(c.getRepository(), 1 << 20);
		assertTrue(rebuilder.rebuild());
		assertEquals(8, rebuilder.getLastDocNumber());
		// Slot 1's repository is opened separately to feed the full indexer that writes index1,
		// and is closed before the change.
		RepositoryManager rebuilt = new RepositoryManager(cs, false, 1 << 20, 1);
		new FullIndexer(cs, 1 << 20, "index1").fullIndex(new DirectSequencialDocumentProvider(rebuilt
				.getRepositoryService().getRepositoryFile()));
		rebuilt.close();
		// After the change the sequence is 1 and the rebuilt index answers queries.
		c.change(0);
		assertEquals(1, c.getSequence());
		assertEquals(8, c.getTotalDocuments());
		assertEquals("d5 d1 d0", ids(c, query("TEXT:all:apple")));
		c.close();

		// Reopened with false, the collection keeps slot 1 and its documents instead of starting
		// clean.
		c = new CollectionService(cs, "main", 1 << 20, false);
		assertEquals(1, c.getSequence());
		assertEquals("d5 d1 d0", ids(c, query("TEXT:all:apple")));
		c.close();
	}

	@Test
	public void coreServiceHoldsTheCollections() throws Exception {
		CoreService core = CoreService.getInstance();
		core.startComponent();
		try {
			assertTrue(core.isRunning());
			// first start: the setting is new, the collection is opened clean
			CollectionService c = core.getCollectionService("sample");
			// On first start the collection is new and empty.
			assertEquals(0, c.getTotalDocuments());
			update(c);
		} finally {
			core.stopComponent();
		}
		assertFalse(core.isRunning());

		core = CoreService.getInstance();
		core.startComponent();
		try {
			// After a restart the documents written in the first run are still found.
			assertEquals("d5 d1 d0", ids(core.getCollectionService("sample"), query("TEXT:all:apple")));
			assertTrue(core.getStatus(), core.getStatus().contains("[collection : <b>sample</b>]"));
			assertTrue(core.getStatus(), core.getStatus().contains("documents : 8"));

			// the collection leaves the list, then comes back (clean)
			File list = new File(home, "setting/collectionList.xml");
			String xml = new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8);
			// The greedy dot-all pattern removes everything from the first <element> to the last
			// </element>, so every listed collection goes.
			Files.write(list.toPath(), xml.replaceAll("(?s)<element>.*</element>", "").getBytes(StandardCharsets.UTF_8));
			SettingManagerClient.getInstance().reload();
			core.reloadSettings();
			assertNull(core.getCollectionService("sample"));
			Files.write(list.toPath(), xml.getBytes(StandardCharsets.UTF_8));
			SettingManagerClient.getInstance().reload();
			// Put back in the list, sample is opened clean again, with no documents.
			core.reloadSettings();
			assertEquals(0, core.getCollectionService("sample").getTotalDocuments());

			core.removeCollectionService("sample");
			assertNull(core.getCollectionService("sample"));
			core.addCollectionService("sample");
			// Re-added after removal it is still empty, so the search finds nothing.
			assertEquals("", ids(core.getCollectionService("sample"), query("TEXT:all:apple")));
		} finally {
			core.stopComponent();
		}
	}
}
