package m2.core.index.group;

import static m2.core.service.index.SampleIndex.group;
import static m2.core.service.index.SampleIndex.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import m2.context.msg.protocol.query.GroupBySet;
import m2.context.msg.protocol.query.Query;
import m2.context.msg.protocol.repository.RepositoryReqT;
import m2.context.msg.protocol.result.GroupResult;
import m2.core.common.SearchException;
import m2.core.service.index.SampleIndex;

/**
 * Group by (GroupBySet) through IndexManager.searchIndex on the indexed sample collection: the
 * group counts of the hits, their order, and the group filter that keeps one group's documents
 * (the documents through RepositoryManager.getDocument).
 */
public class GroupCounterTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static SampleIndex s;

	static final String ALL = "CATEGORY_FIELD:any:FOOD,AUTO,DRINK";

	@BeforeClass
	public static void build() throws Exception {
		s = SampleIndex.built(tmp);
	}

	@AfterClass
	public static void close() throws Exception {
		if (s != null)
			s.close();
	}

	/** the groups "name=count ..." of one group request, then " | " and the ids found */
	static String run(GroupBySet g) throws Exception {
		Query q = query(ALL);
		q.setGroupBy(new GroupBySet[] { g });
		RepositoryReqT r = s.index.searchIndex(q);
		GroupResult gr = r.getGroupResults()[0];
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < gr.groupResultSize(); i++)
			b.append(new String(gr.getIds()[i]).trim()).append('=').append(gr.getIntValues()[i]).append(' ');
		return b.append("| ").append(s.ids(r)).toString();
	}

	static final String EVERY = "| d7 d6 d5 d4 d3 d2 d1 d0";

	@Test
	public void matchCount() throws Exception {
		// groups in the order their keys were first indexed
		assertEquals("FOOD=3 DRINK=2 AUTO=3 " + EVERY, run(group("CATEGORY", null, null, 0x21)));
		// by count, ties by name; by name both ways, with a start and end (inclusive) rank
		assertEquals("AUTO=3 FOOD=3 DRINK=2 " + EVERY, run(group("CATEGORY", "DESC", null, 0x21, 0x28)));
		assertEquals("DRINK=2 AUTO=3 FOOD=3 " + EVERY, run(group("CATEGORY", "ASC", null, 0x21, 0x28)));
		// no order argument: ascending
		assertEquals("DRINK=2 AUTO=3 FOOD=3 " + EVERY, run(group("CATEGORY", null, null, 0x21, 0x28)));
		assertEquals("AUTO=3 DRINK=2 FOOD=3 " + EVERY, run(group("CATEGORY", "ASC", null, 0x21, 0x24)));
		assertEquals("DRINK=2 AUTO=3 " + EVERY, run(group("CATEGORY", "DESC 1 2", null, 0x21, 0x24)));
		// a multi-value field counts each of a document's values
		assertEquals("fruit=3 motor=3 sweet=3 cold=2 baked=1 fast=1 shine=1 " + EVERY,
				run(group("TAGS", "DESC", null, 0x21, 0x28)));
	}

	@Test
	public void priceRange() throws Exception {
		// prices 1000 1500 2000 3000 4000 8000 25000 50000: bounds round around mean +- deviation
		assertEquals("1000~4999=5 5000~9999=1 10000~29999=1 30000~50000=1 " + EVERY, run(group("PRICE", null, null, 0x22)));
		// ordered after the ranges are made: by count, ties by name (as chars)
		assertEquals("1000~4999=5 10000~29999=1 30000~50000=1 5000~9999=1 " + EVERY,
				run(group("PRICE", "DESC", null, 0x22, 0x28)));
	}

	@Test
	public void groupFilter() throws Exception {
		// counts are taken before the group filter keeps one group's documents
		assertEquals("FOOD=3 DRINK=2 AUTO=3 | d6 d3 d0", run(group("CATEGORY", null, "FOOD", 0x21)));
		assertEquals("fruit=3 sweet=3 cold=2 motor=3 baked=1 fast=1 shine=1 | d6 d3 d0", run(group("TAGS", null, "sweet", 0x21)));
		assertEquals("1000~4999=5 5000~9999=1 10000~29999=1 30000~50000=1 | d6 d3 d1 d0",
				run(group("PRICE", null, "1000~3000", 0x22)));
	}

	@Test
	public void errors() throws Exception {
		String[][] bad = { { "NOPE", null, "33" }, { "CATEGORY", "UP", "33,40" }, { "CATEGORY", "ASC 1", "33,40" },
				{ "CATEGORY", null, "34" }, { "CATEGORY", null, "40" } };
		for (String[] b : bad) {
			String[] o = b[2].split(",");
			int[] ops = new int[o.length];
			for (int i = 0; i < o.length; i++)
				ops[i] = Integer.parseInt(o[i]);
			try {
				run(group(b[0], b[1], null, ops));
				fail(String.join(" ", b));
			} catch (SearchException e) {
				assertEquals(String.join(" ", b), 38, e.getErrorCode());
			}
		}
	}
}
