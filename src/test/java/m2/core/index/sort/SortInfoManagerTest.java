package m2.core.index.sort;

import static m2.core.service.index.SampleIndex.order;
import static m2.core.service.index.SampleIndex.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import m2.context.msg.protocol.query.OrderBySet;
import m2.context.msg.protocol.query.Query;
import m2.context.msg.protocol.repository.RepositoryReqT;
import m2.core.common.SearchException;
import m2.core.service.index.SampleIndex;

/**
 * Order by (OrderBySet) through IndexManager.searchIndex and RepositoryManager.getDocument on the
 * indexed sample collection. The query "red^5 apple car" finds d0 d5 d7 with weight 105 (red) and
 * d1 d2 d4 with weight 100; prices d0 1000, d1 3000, d5 4000, d7 8000, d2 25000, d4 50000.
 */
public class SortInfoManagerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static SampleIndex s;

	@BeforeClass
	public static void build() throws Exception {
		s = SampleIndex.built(tmp);
	}

	@AfterClass
	public static void close() throws Exception {
		if (s != null)
			s.close();
	}

	/** the ids found, in result order, each with its weight */
	static String run(OrderBySet o) throws Exception {
		Query q = query("TEXT:any:red^5,apple,car");
		if (o != null)
			q.setOrderby(new OrderBySet[] { o });
		RepositoryReqT r = s.index.searchIndex(q);
		String[] ids = s.ids(r).split(" ");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < ids.length; i++)
			b.append(i == 0 ? "" : " ").append(ids[i]).append(':').append(r.getWeights()[i]);
		return b.toString();
	}

	@Test
	public void orderBy() throws Exception {
		Object[][] table = {
				// field, ascending, operation, expected
				{ "weight", true, 'c', "d7:105 d5:105 d0:105 d4:100 d2:100 d1:100" },
				{ "PRICE", true, 'c', "d0:105 d1:100 d5:105 d7:105 d2:100 d4:100" },
				{ "PRICE", false, 'c', "d4:100 d2:100 d7:105 d5:105 d1:100 d0:105" },
				{ "PRICE", true, 'a', "d0:105 d5:105 d7:105 d1:100 d2:100 d4:100" },
				{ "PRICE", false, 'a', "d7:105 d5:105 d0:105 d4:100 d2:100 d1:100" },
				{ "PRICE", true, 'b', "d0:105 d1:100 d5:105 d7:105 d2:100 d4:100" },
				{ "PRICE", false, 'b', "d4:100 d2:100 d7:105 d5:105 d1:100 d0:105" },
				// the weight times the price, and the weight plus the price, highest first (the
				// order flag is not read)
				{ "PRICE", true, 'd', "d4:5000000 d2:2500000 d7:840000 d5:420000 d1:300000 d0:105000" },
				{ "PRICE", true, 'e', "d4:50100 d2:25100 d7:8105 d5:4105 d1:3100 d0:1105" },
				// REGDATE DESC then PRICE ASC: a descending field is stored inverted
				{ "DATE_PRICE", true, 'c', "d7:105 d5:105 d4:100 d2:100 d1:100 d0:105" },
				{ "DATE_PRICE", false, 'c', "d0:105 d1:100 d2:100 d4:100 d5:105 d7:105" }, };
		for (Object[] t : table)
			assertEquals(t[0] + " " + t[1] + " " + t[2], t[3], run(order((String) t[0], (Boolean) t[1], (Character) t[2])));
	}

	@Test
	public void errors() throws Exception {
		Object[][] bad = { { "NOPE", 'c' }, { "PRICE", 'z' } };
		for (Object[] b : bad) {
			try {
				run(order((String) b[0], true, (Character) b[1]));
				fail(b[0] + " " + b[1]);
			} catch (SearchException e) {
				assertEquals(b[0] + " " + b[1], 37, e.getErrorCode());
			}
		}
	}
}
