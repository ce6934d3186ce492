/*
 * Builds the sample index, searches it and fetches the found documents through the repository,
 * checking how each select option shapes the returned field. rows flattens a result into one line
 * per document, each field trimmed and followed by a bar, so whole results can be compared as one
 * string.
 */
package m2.core.service.repository;

import static m2.core.service.index.SampleIndex.query;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import m2.context.msg.SynonymDictionary;
import m2.context.msg.protocol.query.Query;
import m2.context.msg.protocol.query.SelectSet;
import m2.context.msg.protocol.result.Result;
import m2.core.service.index.SampleIndex;

/**
 * Fetching the documents a search found, with the select options: highlight, summary, synonym
 * highlight and the weight.
 */
public class RepositoryManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SampleIndex s;

	@After
	public void tearDown() throws Exception {
		if (s != null)
			s.close();
	}

	private static String rows(Result r) {
		StringBuilder b = new StringBuilder();
		for (char[][] d : r.getResultDocument()) {
			for (char[] f : d)
				b.append(new String(f).trim()).append('|');
			b.append('\n');
		}
		return b.toString();
	}

	@Test
	public void fetchWithHighlightAndSummary() throws Exception {
		s = SampleIndex.built(tmp);
		Query q = query("TEXT:all:red apple");
		// TITLE is highlighted whole, BODY is highlighted and summarised with 12 as its summary
		// argument, and weight returns the document's score instead of a stored field.
		q.setSelect(new SelectSet[] { new SelectSet("ID".toCharArray()),
				new SelectSet("TITLE".toCharArray(), SelectSet.OPTION_HIGHLIGHT, 0),
				new SelectSet("BODY".toCharArray(), (byte) (SelectSet.OPTION_HIGHLIGHT | SelectSet.OPTION_SUMMARY), 12),
				new SelectSet("weight".toCharArray()), new SelectSet("PRICE".toCharArray()) });
		// searchIndex finds the hits and getDocument reads their fields, so the select options
		// take effect only in the second call.
		Result r = s.repository.getDocument(s.index.searchIndex(q));
		assertEquals(2, r.getTotalResultSize());
		assertEquals(81, r.getResultOption());
		assertEquals(5, r.getResultFieldSize());
		// Only d5 and d0 hold both red and apple in TEXT; each has weight 200 and d5 is listed
		// first.
		assertEquals("d5|<<Apple>> cider|from <<red>> ap...|200|4000|\n"
				+ "d0|<<Red apple>> pie|a <<red apple>>|200|1000|\n", rows(r));

		// synonyms found are highlighted only when the select asks; other tags
		SynonymDictionary synonyms = new SynonymDictionary(1);
		// With AUTOMOBILE mapped to CAR in the system dictionary, the +syn search matches the
		// three documents whose text has car: d2, d4 and d7.
		synonyms.put("AUTOMOBILE", "CAR");
		s.synonym.replaceSysDic(synonyms);
		q = query("TEXT:all+syn:automobile");
		// setResult(0, 0) fetches only the first hit, d7, while the total still counts all three.
		q.setResult(0, 0);
		q.setHighlightTags("[".toCharArray(), "]".toCharArray());
		// TITLE is selected twice so the two results can be compared: plain highlighting leaves
		// car unmarked, and the second copy marks it with the [ and ] tags set above.
		q.setSelect(new SelectSet[] { new SelectSet("TITLE".toCharArray(), SelectSet.OPTION_HIGHLIGHT, 0),
				new SelectSet("TITLE".toCharArray(), (byte) (SelectSet.OPTION_HIGHLIGHT | SelectSet.OPTION_SYNONYM_HIGHLIGHT), 0) });
		r = s.repository.getDocument(s.index.searchIndex(q));
		assertEquals(3, r.getTotalResultSize());
		assertEquals("Red car wax|Red [car] wax|\n", rows(r));

		// by id, outside a search
		assertEquals("Banana bread", new String(s.repository.getDocument("d3", new String[] { "TITLE" })[0]));
	}
}
