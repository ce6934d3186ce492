package m2.core.service.index;

import static m2.core.service.index.SampleIndex.doc;
import static m2.core.service.index.SampleIndex.filter;
import static m2.core.service.index.SampleIndex.order;
import static m2.core.service.index.SampleIndex.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import m2.context.database.entity.CollectionStatus;
import m2.context.msg.protocol.query.FilterSet;
import m2.context.msg.protocol.query.OrderBySet;
import m2.context.msg.protocol.query.Query;

/**
 * The incremental path: the repository takes the DB watcher's insert, update and delete files,
 * and the synchronizer brings the fully built index up to date.
 */
public class LocalIndexSynchronizerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SampleIndex s;

	@After
	public void tearDown() throws Exception {
		if (s != null)
			s.close();
	}

	@Test
	public void addedUpdatedAndDeletedDocuments() throws Exception {
		s = SampleIndex.built(tmp);
		long synced = s.index.getLastSyncTime();
		// the first line of each text gives no term: the lines after it are still indexed
		s.write("insert", "w1_ai.UTF-8", doc("ID", "d8", "TITLE", "The\nLemon tart", "CATEGORY", "FOOD", "BODY",
				"The\nlemon tart with cream", "PRICE", "2500", "TAGS", "sweet"));
		s.write("update", "w1_fu.UTF-8", doc("ID", "d2", "PRICE", "99", "TITLE", "immutable"));
		s.write("delete", "w1_ad.UTF-8", "d7\n");
		assertTrue(s.repository.checkUpdateDocs());
		s.repository.updateRepository(new CollectionStatus("sample"));
		assertEquals("", s.search("TEXT:all:lemon"));

		new LocalIndexSynchronizer(s.repository, s.index).synchronize(new CollectionStatus("sample"));
		assertEquals(9, s.index.getLastDocumentId());
		assertTrue(s.index.getLastSyncTime() > synced);
		assertEquals("d8", s.search("TEXT:all:lemon"));
		assertEquals("d8", s.search("TITLE_PHRASE:all:lemon tart"));
		Query exact = query("BODY_EPHRASE:all:lemon tart");
		exact.setSearchOption(Query.PHRASE_EXACT);
		assertEquals("d8", s.search(exact));
		assertEquals("d5 d0", s.search("TEXT:all:red"));
		assertEquals("", s.search("TEXT:all:immutable"));
		Query q = query("CATEGORY_FIELD:any:FOOD,AUTO,DRINK");
		q.setFilter(new FilterSet[] { filter(FilterSet.OP_RANGE, "PRICE", "0", "2500") });
		q.setOrderby(new OrderBySet[] { order("PRICE", true, (char) OrderBySet.OP_DATA) });
		assertEquals("d2 d0 d6 d3 d8", s.search(q));

		// nothing new: the index stays as it is
		new LocalIndexSynchronizer(s.repository, s.index).synchronize(new CollectionStatus("sample"));
		assertEquals(9, s.index.getLastDocumentId());

		// kept over a flush and a reopen
		s.index.close();
		s.openIndex(false);
		assertFalse(s.index.isDirty());
		assertEquals("d8", s.search("TEXT:all:lemon"));
		assertEquals("d5 d0", s.search("TEXT:all:red"));
	}
}
