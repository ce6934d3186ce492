/*
 * Checks that stopword and field-stopword dictionaries given to replace are saved to their files
 * and found again by new managers, with lookups by string, by CharVector slice and by char-array
 * range. words builds a stopword dictionary from the given words.
 */
package m2.core.service.stopword;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aiur.forge.util.vector.CharVector;
import m2.context.msg.StopwordDictionary;

public class StopwordManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static StopwordDictionary words(String... words) {
		StopwordDictionary d = new StopwordDictionary(1);
		for (String w : words)
			d.add(w);
		return d;
	}

	@Test
	public void stopwords() throws Exception {
		File f = new File(tmp.getRoot(), "stopword.dic");
		StopwordManager m = new StopwordManager(f, false);
		assertFalse(m.find("THE"));
		// Words added in lower case are found when asked in upper case.
		m.replace(words("the", "of"));
		assertTrue(m.find("THE"));

		m = new StopwordManager(f, false);
		// The slice of length 2 from offset 1 is OF, which matches; OFF as a whole word does not.
		assertTrue(m.find(new CharVector("xOFx".toCharArray(), 1, 2)));
		assertFalse(m.find("OFF"));
	}

	@Test
	public void fieldStopwords() throws Exception {
		File f = new File(tmp.getRoot(), "fieldstopword.dic");
		FieldStopwordManager m = new FieldStopwordManager(f, false);
		// Before any replace no field has a dictionary, so null comes back.
		assertNull(m.getFieldstopDic("TEXT"));
		m.replace(new String[] { "TEXT", "TITLE_PHRASE" }, new StopwordDictionary[] { words("A"), words("NEW", "OLD") });

		m = new FieldStopwordManager(f, false);
		assertTrue(m.find("TEXT", "A"));
		// NEW belongs to TITLE_PHRASE only: each field keeps its own list.
		assertFalse(m.find("TEXT", "NEW"));
		// Offset 0 and length 3 of OLDER give OLD, a stopword of TITLE_PHRASE.
		assertTrue(m.find("TITLE_PHRASE", "OLDER".toCharArray(), 0, 3));
		assertTrue(m.getFieldstopDic("TITLE_PHRASE").find(new CharVector("NEW")));
	}
}
