/*
 * Checks that a dictionary passed to BannedWordManager.replace is written to its file, so a second
 * manager opened on that file finds the word. Matching is by whole word only, and a manager built
 * with true finds nothing.
 */
package m2.core.service.bannedword;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aiur.forge.util.vector.CharVector;
import m2.context.msg.BannedWordDictionary;

public class BannedWordManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadLookUpReplace() throws Exception {
		File f = new File(tmp.getRoot(), "bannedword.dic");
		BannedWordManager m = new BannedWordManager(f, false);
		assertFalse(m.find("BAD"));
		BannedWordDictionary d = new BannedWordDictionary(1);
		d.add("bad");
		m.replace(d);

		m = new BannedWordManager(f, false);
		assertTrue(m.find("BAD"));
		// Offset 2 and length 3 within A BAD DAY give BAD.
		assertTrue(m.find(new CharVector("A BAD DAY".toCharArray(), 2, 3)));
		assertFalse(m.find("BADGE"));
		assertFalse(new BannedWordManager(f, true).find("BAD"));
	}
}
