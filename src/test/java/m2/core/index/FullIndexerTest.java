/*
 * Builds the sample collection's repository through SampleIndex, runs a full index, and checks the
 * index directory for its files, a clean dirty status and the info file. It then reopens the index
 * and runs text, phrase, field, filter, sort and group queries against it. SampleIndex holds the
 * repository and the index, and tearDown closes it even when an assertion fails.
 */
package m2.core.index;

import static m2.core.service.index.SampleIndex.filter;
import static m2.core.service.index.SampleIndex.group;
import static m2.core.service.index.SampleIndex.order;
import static m2.core.service.index.SampleIndex.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import m2.context.msg.protocol.query.FilterSet;
import m2.context.msg.protocol.query.GroupBySet;
import m2.context.msg.protocol.query.OrderBySet;
import m2.context.msg.protocol.query.Query;
import m2.context.msg.protocol.repository.RepositoryReqT;
import m2.context.msg.protocol.result.GroupResult;
import m2.core.service.DirtyCheckFile;
import m2.core.service.index.IndexInfoFile;
import m2.core.service.index.SampleIndex;

/**
 * A full index of the sample collection's repository: every index kind of the setting is built
 * and searchable, with its info file.
 */
public class FullIndexerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SampleIndex s;

	@After
	public void tearDown() throws Exception {
		// s stays null when the SampleIndex constructor throws.
		if (s != null)
			s.close();
	}

	@Test
	public void fullIndexOfTheSample() throws Exception {
		s = new SampleIndex(tmp);
		s.buildRepository(SampleIndex.DOCS);
		s.fullIndex();

		File dir = new File(s.base, "index");
		// One file for each index kind in the setting, plus the deleted list.
		for (String f : new String[] { "index.TEXT.dynamic", "index.TITLE_PHRASE.phrase.dynamic",
				"index.BODY_EPHRASE.phrase.dynamic", "index.CATEGORY_FIELD.dynamic", "index.TEXT_DF.df", "sort.PRICE",
				"sort.DATE_PRICE", "group.CATEGORY.key", "group.TAGS.data.position", "filter.PRICE", "filter.TAGS.position",
				"deleted.info" })
			assertTrue(f, new File(dir, f).isFile());
		// A completed full index leaves the dirty status cleared.
		assertFalse(new DirtyCheckFile(new File(dir, "dirty.status")).isDirty());
		IndexInfoFile info = new IndexInfoFile(new File(dir, "index.info"));
		info.read();
		// The info file and the reopened index report the same last document id, 8.
		assertEquals(8, info.getLastDocumentId());
		assertEquals("sample", info.getSetting().getId());

		s.openIndex(false);
		assertEquals(8, s.index.getLastDocumentId());
		// text (case folded by the English map), phrase, English phrase and field indexes
		assertEquals("d5 d0", s.search("TEXT:all:red,Apple"));
		assertEquals("d0", s.search("TITLE_PHRASE:all:red apple"));
		// PHRASE_EXACT needs the words in the given order, so the reversed phrase finds nothing,
		// while the default option below matches it.
		Query exact = query("BODY_EPHRASE:all:brown sugar");
		exact.setSearchOption(Query.PHRASE_EXACT);
		assertEquals("d6 d3", s.search(exact));
		exact = query("BODY_EPHRASE:all:sugar brown");
		exact.setSearchOption(Query.PHRASE_EXACT);
		assertEquals("", s.search(exact));
		assertEquals("d6 d3", s.search("BODY_EPHRASE:all:sugar brown"));
		assertEquals("d6 d3 d0", s.search("CATEGORY_FIELD:all:FOOD"));
		// group, sort and filter information
		Query q = query("CATEGORY_FIELD:all:FOOD");
		// Keeps PRICE from 1200 upward with an empty upper bound, then sorts by PRICE, which turns
		// d6 d3 into d3 d6.
		q.setFilter(new FilterSet[] { filter(FilterSet.OP_RANGE, "PRICE", "1200", "") });
		q.setOrderby(new OrderBySet[] { order("PRICE", false, (char) OrderBySet.OP_DATA) });
		// Counts the hits per TAGS value, ordered by that count: sweet 2 and baked 1. The group
		// ids are padded, hence the trim.
		q.setGroupBy(new GroupBySet[] { group("TAGS", "DESC", null, GroupBySet.OP_MATCH_COUNT, GroupBySet.OP_ORDER_COUNT) });
		RepositoryReqT r = s.index.searchIndex(q);
		assertEquals("d3 d6", s.ids(r));
		GroupResult g = r.getGroupResults()[0];
		assertEquals(2, g.groupResultSize());
		assertEquals("sweet 2 baked 1", new String(g.getIds()[0]).trim() + " " + g.getIntValues()[0] + " "
				+ new String(g.getIds()[1]).trim() + " " + g.getIntValues()[1]);
	}
}
