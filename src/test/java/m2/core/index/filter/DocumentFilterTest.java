package m2.core.index.filter;

import static m2.core.service.index.SampleIndex.doc;
import static m2.core.service.index.SampleIndex.filter;
import static m2.core.service.index.SampleIndex.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import aiur.nexus.setting.client.SettingManagerClient;
import m2.context.msg.protocol.query.FilterSet;
import m2.context.msg.protocol.query.Query;
import m2.context.msg.protocol.repository.RepositoryReqT;
import m2.core.common.SearchException;
import m2.core.service.TestHome;
import m2.core.service.index.SampleIndex;

/**
 * Query filters (FilterSet) through IndexManager.searchIndex and RepositoryManager.getDocument on
 * the sample collection, extended by a CHAR field ACL and the multi-value fields SIZES (INTEGER)
 * and CODES (LONG), each with a filter index, and by two documents: d8 with CJK values, d9 (the
 * first of each batch) with ACL and TAGS left empty. Each row of the table runs once as given and,
 * for operations 1 to 9, once more as weight adjustment (0x10), which must raise the weight of
 * exactly the documents the plain filter keeps and drop none.
 */
@RunWith(Parameterized.class)
public class DocumentFilterTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static SampleIndex s;

	static final String ALL = "CATEGORY_FIELD:any:FOOD,AUTO,DRINK,ETC,\u4E00\uAC00";

	static final String NOT_D0 = "d9 d8 d7 d6 d5 d4 d3 d2 d1";

	/** op, field, expected ids (or "!code" for a SearchException), keywords */
	static final Object[][] ROWS = {
			// single value
			{ 1, "CATEGORY", "d6 d3 d0", "FOOD" },
			{ 2, "CATEGORY", "d9 d8 d7 d5 d4 d2 d1", "FOOD" },
			{ 3, "PRICE", "d6 d5 d3 d1", "1500", "4000" },
			{ 3, "VIEWS", "d5 d2 d0", "100", "" },
			{ 4, "CATEGORY", "d5 d1", "RIN" },
			{ 5, "CATEGORY", "d5 d1", "DR" },
			{ 6, "CATEGORY", "d6 d3 d0", "OD" },
			{ 7, "CATEGORY", "d9 d8 d7 d5 d4 d2 d1", "OO" },
			{ 8, "CATEGORY", "d9 d8 d6 d5 d3 d1 d0", "AU" },
			{ 9, "CATEGORY", "d9 d8 d7 d6 d4 d3 d2 d0", "NK" },
			// partial: a char straddling two CJK chars (4E00 AC00) is no match
			{ 4, "CATEGORY", "", "\u00AC" },
			{ 7, "CATEGORY", "d9 d8 d7 d6 d5 d4 d3 d2 d1 d0", "\u00AC" },
			// suffix over an empty record first in the batch
			{ 6, "ACL", "d8", "C" },
			{ 9, "ACL", "d9 d7 d6 d5 d4 d3 d2 d1 d0", "C" },
			// secure: query users \b person groups|level \b groups|level; d8 holds u1|3\bp1|1|B\bg1|3|C
			{ 10, "ACL", "d8", "u1" },
			{ 10, "ACL", "d8", "u9\bp9|A\bg1|B" },
			{ 10, "ACL", "", "u9\bp1|C\bg9|A" },
			{ 10, "ACL", "", "u9\bp1|C|B|A\bg9|A" },
			{ 10, "ACL", "", "u9\bp9|A\bg1|D|C|A" },
			{ 10, "ACL", "", "u1\b\b", "4" },
			// multi value
			{ 1, "TAGS", "d6 d3 d0", "sweet" },
			{ 2, "TAGS", "d9 d8 d7 d5 d4 d2 d1", "sweet" },
			{ 3, "SIZES", "d8", "30", "100" },
			{ 3, "CODES", "d8", "100", "" },
			{ 4, "TAGS", "d6 d3 d0", "ee" },
			{ 5, "TAGS", "d7 d4 d2", "mo" },
			{ 6, "TAGS", "d5 d1", "ld" },
			{ 7, "TAGS", "d9 d8 d7 d5 d4 d2 d1", "ee" },
			{ 8, "TAGS", "d9 d8 d6 d5 d3 d1 d0", "mo" },
			{ 9, "TAGS", "d9 d8 d7 d6 d4 d3 d2 d0", "ld" },
			{ 4, "TAGS", "", "\u00AC" },
			{ 7, "TAGS", "d9 d8 d7 d6 d5 d4 d3 d2 d1 d0", "\u00AC" },
			// multi value, every value must hold (0x20)
			{ 0x21, "TAGS", "d0", "sweet", "fruit" },
			{ 0x22, "TAGS", NOT_D0, "sweet", "fruit" },
			{ 0x23, "SIZES", "d8", "1", "10", "30", "50" },
			{ 0x24, "TAGS", "d0", "ee", "ui" },
			{ 0x25, "TAGS", "d0", "sw", "fr" },
			{ 0x26, "TAGS", "d0", "et", "it" },
			{ 0x27, "TAGS", NOT_D0, "ee", "ui" },
			{ 0x28, "TAGS", NOT_D0, "sw", "fr" },
			{ 0x29, "TAGS", NOT_D0, "et", "it" },
			// a later value longer than every stored one
			{ 0x26, "TAGS", "", "et", "abcdefgh" },
			{ 0x29, "TAGS", "d9 d8 d7 d6 d5 d4 d3 d2 d1 d0", "et", "abcdefgh" },
			// errors
			{ 1, "NOPE", "!36", "FOOD" },
			{ 0x21, "CATEGORY", "!36", "FOOD" },
			{ 3, "PRICE", "!36", "4000", "1500" }, };

	@Parameters(name = "{0}")
	public static List<Object[]> rows() {
		List<Object[]> list = new ArrayList<Object[]>();
		for (Object[] r : ROWS) {
			int op = (Integer) r[0];
			String[] kw = Arrays.copyOfRange(r, 3, r.length, String[].class);
			list.add(new Object[] { Integer.toHexString(op) + " " + r[1] + " " + String.join(",", kw),
					new FilterSet[] { filter(op, (String) r[1], kw) }, r[2] });
			if ((op & 15) < 10 && !((String) r[2]).startsWith("!")) {
				FilterSet f = filter(op | 0x10, (String) r[1], kw);
				list.add(new Object[] { Integer.toHexString(op | 0x10) + " " + r[1] + " " + String.join(",", kw),
						new FilterSet[] { new FilterSet(f.getOperation(), f.getField(), f.getKeyword(), 500) }, r[2] });
			}
		}
		// filters in a row are ANDed: raise AUTO by 500, then keep weights of at least 600
		list.add(new Object[] { "adjust then weight cut-off",
				new FilterSet[] { new FilterSet((byte) 0x11, "CATEGORY".toCharArray(), new char[][] { "AUTO".toCharArray() }, 500),
						new FilterSet((byte) 1, "weight".toCharArray(), new char[0][], 600) }, "d7 d4 d2" });
		return list;
	}

	private final FilterSet[] filters;
	private final String expected;

	public DocumentFilterTest(String name, FilterSet[] filters, String expected) {
		this.filters = filters;
		this.expected = expected;
	}

	@BeforeClass
	public static void build() throws Exception {
		s = new SampleIndex(tmp);
		File f = new File(s.home, "setting/sample/collectionSetting.xml");
		String x = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		x = insertAfterLast(x, "</schemaSetting>", schema("ACL", "CHAR", 30, 0) + schema("SIZES", "INTEGER", 4, 3)
				+ schema("CODES", "LONG", 12, 3));
		x = insertAfterLast(x, "</filterSetting>", filterSetting("ACL") + filterSetting("SIZES") + filterSetting("CODES"));
		Files.write(f.toPath(), x.getBytes(StandardCharsets.UTF_8));
		SettingManagerClient.getInstance().reload();
		s.cs = TestHome.sample(s.base);
		s.buildRepository(SampleIndex.DOCS
				+ doc("ID", "d8", "TITLE", "Odd", "CATEGORY", "\u4E00\uAC00", "PRICE", "700", "TAGS", "x,\u4E00\uAC00", "ACL",
						"u1|3\bp1|1|B\bg1|3|C", "SIZES", "5,40", "CODES", "7,5000000000")
				+ doc("ID", "d9", "TITLE", "Even", "SIZES", "250", "CODES", "3"));
		s.fullIndex();
		s.openIndex(false);
	}

	private static String insertAfterLast(String x, String tag, String text) {
		int i = x.lastIndexOf(tag) + tag.length();
		return x.substring(0, i) + text + x.substring(i);
	}

	private static String schema(String id, String type, int precision, int multiple) {
		return "<schemaSetting><id>" + id + "</id><type>" + type + "</type><precision>" + precision + "</precision>"
				+ (multiple > 0 ? "<multiple>true</multiple><deliminator>,</deliminator><multipleValueSize>" + multiple
						+ "</multipleValueSize>" : "") + "<allowNull>true</allowNull></schemaSetting>";
	}

	private static String filterSetting(String id) {
		return "<filterSetting><id>" + id + "</id><filterField><id>" + id + "</id></filterField></filterSetting>";
	}

	@AfterClass
	public static void close() throws Exception {
		if (s != null)
			s.close();
	}

	@Test
	public void filters() throws Exception {
		Query q = query(ALL);
		q.setFilter(filters);
		RepositoryReqT r;
		try {
			r = s.index.searchIndex(q);
		} catch (SearchException e) {
			assertEquals(e.getMessage(), expected, "!" + e.getErrorCode());
			return;
		}
		if (expected.startsWith("!"))
			fail("no error " + expected);
		boolean adjust = (filters[0].getOperation() & 0x10) != 0 && filters.length == 1;
		char[][][] docs = s.repository.getDocument(r).getResultDocument();
		int[] weights = r.getWeights();
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < docs.length; i++)
			if (!adjust || weights[i] == 600)
				ids.append(ids.length() == 0 ? "" : " ").append(new String(docs[i][0]).trim());
		assertEquals(expected, ids.toString());
		if (adjust)
			assertEquals("an adjusting filter drops nothing", 10, docs.length);
	}
}
