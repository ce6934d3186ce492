/*
 * Checks a recommend manager with a system and a user dictionary: both are replaced, then a new
 * manager reads them back from their files. get prefers the user entry when both have the key,
 * while getSys and getUser each look in one dictionary only.
 */
package m2.core.service.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aiur.forge.util.vector.CharVector;
import m2.context.msg.RecommendDictionary;

public class RecommendManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadLookUpReplace() throws Exception {
		File sys = new File(tmp.getRoot(), "recommend.dic");
		File user = new File(tmp.getRoot(), "userRecommend.dic");
		RecommendManager m = new RecommendManager(sys, user, false);
		RecommendDictionary s = new RecommendDictionary(1);
		s.put("PHONE", "SMART PHONE");
		s.put("TV", "SMART TV");
		m.replaceSysDic(s);
		RecommendDictionary u = new RecommendDictionary(1);
		u.put("TV", "OLED TV");
		m.replaceUserDic(u);

		m = new RecommendManager(sys, user, false);
		CharVector out = new CharVector();
		// The lower-case key finds the upper-case entry, and the user value OLED TV wins over the
		// system value.
		assertTrue(m.get("tv", out));
		assertEquals("OLED TV", out.toString());
		assertTrue(m.getSys("TV", out));
		assertEquals("SMART TV", out.toString());
		// The char-array form takes an offset and a length, here all five letters of PHONE.
		assertTrue(m.get("PHONE".toCharArray(), 0, 5, out));
		assertEquals("SMART PHONE", out.toString());
		// PHONE is only in the system dictionary, so the user lookup fails.
		assertFalse(m.getUser("PHONE", out));
	}
}
