/*
 * Runs searches against one index built once for the whole class from the sample documents, with a
 * TITLE_BIGRAM index spliced into the collection setting. build() fills the repository, runs a
 * full index and opens it, then installs synonym, stopword and banned word dictionaries. The tests
 * only read these dictionaries, so they share the index in any order. s.search returns document
 * ids joined by spaces in ranked order.
 */
package m2.core.service.index;

import static m2.core.service.index.SampleIndex.order;
import static m2.core.service.index.SampleIndex.query;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import m2.context.msg.BannedWordDictionary;
import m2.context.msg.StopwordDictionary;
import m2.context.msg.SynonymDictionary;
import m2.context.msg.protocol.query.OrderBySet;
import m2.context.msg.protocol.query.Query;
import m2.context.msg.protocol.repository.RepositoryReqT;
import m2.context.msg.protocol.repository.RepositorySubReqT;
import m2.core.common.SearchWarnableImpl;
import m2.core.index.search.DFInfoManager;
import m2.core.index.search.IndexKeyDocsResult;

/**
 * Searches of the fully indexed sample (with a bigram index on TITLE added): where lists,
 * dictionaries, counts, paging by document id, index keys and document frequencies.
 */
public class IndexManagerSearchTest {
	/**
	 * Static and class-wide, so the folder lives as long as the shared index.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static SampleIndex s;

	@BeforeClass
	public static void build() throws Exception {
		// The last two arguments are the marker line to find and that same marker with an
		// indexSetting placed before it.
		s = new SampleIndex(tmp, "  <!-- document frequencies", "  <indexSetting><id>TITLE_BIGRAM</id>"
				+ "<extractor>BIGRAM</extractor><useEngMap>true</useEngMap><weight>1</weight>"
				+ "<indexField><id>TITLE</id></indexField></indexSetting>\n  <!-- document frequencies");
		s.buildRepository(SampleIndex.DOCS);
		s.fullIndex();
		s.openIndex(false);
		SynonymDictionary synonyms = new SynonymDictionary(1);
		synonyms.put("AUTOMOBILE", "CAR");
		synonyms.put("CIDER", "JUICE");
		s.synonym.replaceSysDic(synonyms);
		StopwordDictionary stopwords = new StopwordDictionary(1);
		stopwords.add("QUICK");
		s.stopword.replace(stopwords);
		BannedWordDictionary banned = new BannedWordDictionary(1);
		banned.add("WAX");
		// Dictionary words are upper case, as the index keys are.
		s.banned.replace(banned);
	}

	@AfterClass
	public static void close() throws Exception {
		s.close();
	}

	/**
	 * Declaring query here hides the statically imported SampleIndex.query for every argument
	 * list, which is why the tests call SampleIndex.query by its full name.
	 */
	private static Query query(int option, String... where) {
		Query q = SampleIndex.query(where);
		q.setSearchOption(option);
		return q;
	}

	@Test
	public void operatorsAndBrackets() throws Exception {
		assertEquals("d5 d0", s.search("TEXT:all:apple", "AND", "TEXT:all:red"));
		assertEquals("d7 d5 d4 d2 d1 d0", s.search("TEXT:all:apple", "OR", "TEXT:all:car"));
		assertEquals("d1", s.search("TEXT:all:apple", "NOT", "TEXT:all:red"));
		// no precedence: left to right, brackets first
		assertEquals("d7 d6 d4 d3 d2", s.search("TEXT:all:sugar", "AND", "TEXT:all:banana", "OR", "TEXT:all:car"));
		assertEquals("d7 d6 d4 d3 d2", s.search("TEXT:all:sugar", "AND", "(", "TEXT:all:banana", ")", "OR",
				"TEXT:all:car"));
		assertEquals("d6 d3", s.search("TEXT:all:sugar", "AND", "(", "TEXT:all:banana", "OR", "TEXT:all:car", ")"));
		assertEquals("d7 d5 d0", s.search("(", "TEXT:all:apple", "OR", "TEXT:all:car", ")", "AND", "TEXT:all:red"));
		assertEquals("d7 d6 d3", s.search("(", "TEXT:all:sugar", "AND", "(", "TEXT:all:banana", "OR", "TEXT:all:car",
				")", ")", "OR", "TEXT:all:wax"));
		// methods: every keyword, any keyword
		assertEquals("d5 d0", s.search("TEXT:all:red,apple"));
		assertEquals("d7 d5 d1 d0", s.search("TEXT:any:red,apple"));
		// semi gives the same union as any for these two keywords.
		assertEquals("d7 d5 d1 d0", s.search("TEXT:semi:red,apple"));
		assertEquals("d7 d6 d4 d3 d2 d0", s.search("CATEGORY_FIELD:any:FOOD,AUTO"));
	}

	@Test
	public void weightsAndDictionaries() throws Exception {
		// Weights follow the result order. d7 has red only (3), d5 and d0 have both (3+1=4), and
		// d1 has apple only (1).
		RepositoryReqT r = s.index.searchIndex(SampleIndex.query("TEXT:any:apple^1,red^3"));
		assertEquals("d7 d5 d1 d0", s.ids(r));
		assertArrayEquals(new int[] { 3, 4, 1, 4 }, r.getWeights());

		// synonyms: by the where method or by the search option
		assertEquals("", s.search("TEXT:all:automobile"));
		// A plain all search finds nothing, while +syn expands AUTOMOBILE to CAR, exactly as the
		// SYNONYM_EXTEND option does.
		assertEquals("d7 d4 d2", s.search("TEXT:all+syn:automobile"));
		assertEquals("d7 d4 d2", s.search(query(Query.SYNONYM_EXTEND, "TEXT:all:automobile")));
		// bigram index: each keyword with its synonyms
		assertEquals("d5 d1", s.search("TITLE_BIGRAM:any+syn:cider"));
		assertEquals("d0", s.search("TITLE_BIGRAM:all+syn:red,apple,pie"));
		assertEquals("d7 d5 d1 d0", s.search("TITLE_BIGRAM:any+syn:red,apple,pie"));

		// stopwords are left out only when the option asks
		assertEquals("d4", s.search("TEXT:all:quick,car"));
		assertEquals("d7 d4 d2", s.search(query(Query.STOPWORD_EXTEND, "TEXT:all:quick,car")));

		// a banned word empties the result, with a warning
		assertEquals("d7", s.search("TEXT:all:red wax"));
		SearchWarnableImpl warnable = new SearchWarnableImpl();
		r = s.index.searchIndex(query(Query.BANNED_WORD_EXTEND, "TEXT:all:red wax"), warnable);
		assertEquals("", s.ids(r));
		// The warning's code carries every bit of the mask 132.
		assertEquals(132, warnable.getWarning().getErrorCode(true) & 132);
		warnable.setWarning(null);
		// After clearing, a search with no banned word sets no warning.
		s.index.searchIndex(SampleIndex.query("TEXT:all:red"), warnable);
		assertNull(warnable.getWarning());
	}

	@Test
	public void exactAndEstimatedCounts() throws Exception {
		Query q = SampleIndex.query("TEXT:any:red,apple,car,sugar");
		// Results 0 to 1 return two documents, yet the total still counts all eight matches.
		q.setResult(0, 1);
		RepositoryReqT r = s.index.searchIndex(q);
		assertEquals("d7 d6", s.ids(r));
		assertEquals(8, r.getTotalResultCount());
		assertEquals(RepositoryReqT.COUNT_EXACT, r.getResultCountMethod());
		// A cut-off of 2, smaller than the eight matches, turns the count into an estimate.
		q.setResultCutOffSize(2);
		r = s.index.searchIndex(q);
		assertEquals(RepositoryReqT.COUNT_ESTIMATED, r.getResultCountMethod());
	}

	/** pages of three by price: d0 d6 d3 | d1 d5 d7 | d2 d4 */
	@Test
	public void pagingByDocumentId() throws Exception {
		Query q = SampleIndex.query("CATEGORY_FIELD:any:FOOD,AUTO,DRINK");
		q.setOrderby(new OrderBySet[] { order("PRICE", true, (char) OrderBySet.OP_DATA) });
		q.setResult(0, 2);
		// Results 0 to 2 give a page of three, with the first and last document ids of the page.
		RepositorySubReqT page = s.index.searchIndex(q, -1, -1, false, true);
		assertEquals("d0 d6 d3 0-3", s.ids(page) + " " + page.getCurrStartDocId() + "-" + page.getCurrEndDocId());
		q.setResult(3, 5);
		// Passing the previous page's end id resumes the ranking after it.
		page = s.index.searchIndex(q, -1, page.getCurrEndDocId(), false, false);
		assertEquals("d1 d5 d7 1-7", s.ids(page) + " " + page.getCurrStartDocId() + "-" + page.getCurrEndDocId());
		q.setResult(6, 8);
		page = s.index.searchIndex(q, -1, page.getCurrEndDocId(), false, false);
		assertEquals("d2 d4 2-4", s.ids(page) + " " + page.getCurrStartDocId() + "-" + page.getCurrEndDocId());
		// back: everything ranked before the first document of the page
		q.setResult(0, 5);
		// From d1, the first document of the second page, with true, the call returns what ranks
		// before it.
		page = s.index.searchIndex(q, 1, -1, true, false);
		assertEquals("d0 d6 d3 0-3", s.ids(page) + " " + page.getCurrStartDocId() + "-" + page.getCurrEndDocId());
	}

	@Test
	public void indexKeysAndDocumentFrequencies() throws Exception {
		String keys = "";
		// Four keys from BREAD onward, in key order.
		for (char[] k : s.index.getIndexKeyList("TEXT".toCharArray(), "BREAD".toCharArray(), 0, 4))
			keys += new String(k) + " ";
		assertEquals("BREAD BROWN CAR CIDER ", keys);
		// APPLE is in d5, d1 and d0. Starting at 1 skips d5, and starting at 5, past the end,
		// gives an empty list.
		IndexKeyDocsResult docs = s.index.getIndexKeyDocList("TEXT".toCharArray(), "APPLE".toCharArray(), 1, 5);
		assertEquals("[1, 0] of 3", Arrays.toString(docs.getDocIds()) + " of " + docs.getTotalResultSize());
		assertEquals(0, s.index.getIndexKeyDocList("TEXT".toCharArray(), "APPLE".toCharArray(), 5, 5).getDocIds().length);

		// terms found in fewer than two documents are not kept
		DFInfoManager df = s.index.getKeywordInfoManager("TEXT_DF".toCharArray());
		// APPLE and RED each occur in three documents. PIE occurs in one, below the two-document
		// minimum, and NONE occurs nowhere.
		assertEquals(3, df.get("APPLE"));
		assertEquals(3, df.get("RED"));
		assertEquals(0, df.get("PIE"));
		assertEquals(0, df.get("NONE"));
	}
}
