/*
 * Checks that a keyword-shop dictionary handed to replace is saved to its file and read back by a
 * new manager, where the entry stored under SHOES is found with a lower-case key.
 */
package m2.core.service.keywordshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import m2.context.msg.KeywordShopDictionary;
import m2.context.msg.KeywordShopEntry;

public class KeywordShopManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadLookUpReplace() throws Exception {
		File f = new File(tmp.getRoot(), "keywordshop.dic");
		KeywordShopManager m = new KeywordShopManager(f, false);
		KeywordShopEntry e = new KeywordShopEntry();
		// The manager starts with nothing loaded, so the lookup fails.
		assertFalse(m.find("SHOES", e));
		KeywordShopDictionary d = new KeywordShopDictionary(1);
		d.put("SHOES", "Shoe shop");
		m.replace(d);

		// A second manager on the same file shows that replace wrote the dictionary out.
		m = new KeywordShopManager(f, false);
		assertTrue(m.find("shoes", e));
		assertEquals("Shoe shop", e.getValue());
	}
}
