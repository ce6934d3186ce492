/*
 * Checks synonym lookup over a system and a user dictionary after both are replaced and read back
 * from their files by a new manager, including the offset-and-length forms and what a manager
 * opened with true sees.
 */
package m2.core.service.synonym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aiur.forge.util.vector.CharVector;
import m2.context.msg.SynonymDictionary;

public class SynonymManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadLookUpReplace() throws Exception {
		File sys = new File(tmp.getRoot(), "synonym.dic");
		File user = new File(tmp.getRoot(), "userSynonym.dic");
		SynonymManager m = new SynonymManager(sys, user, false);
		CharVector out = new CharVector();
		assertFalse(m.get("CAR", out));

		SynonymDictionary s = new SynonymDictionary(1);
		// Keys given in lower case here are found in upper case below.
		s.put("car", "AUTO VEHICLE");
		s.put("bus", "COACH");
		m.replaceSysDic(s);
		SynonymDictionary u = new SynonymDictionary(1);
		u.put("CAR", "MOTOR");
		m.replaceUserDic(u);

		// The user dictionary comes first; the files hold what was replaced.
		m = new SynonymManager(sys, user, false);
		assertTrue(m.get("CAR", out));
		assertEquals("MOTOR", out.toString());
		// getSys skips the user dictionary, so CAR gives the system value.
		assertTrue(m.getSys("CAR".toCharArray(), 0, 3, out));
		assertEquals("AUTO VEHICLE", out.toString());
		// Offset 1 and length 3 in XBUSX select BUS, found in the system dictionary because the
		// user one lacks it.
		assertTrue(m.get("XBUSX".toCharArray(), 1, 3, out));
		assertEquals("COACH", out.toString());
		assertFalse(m.getUser("BUS", out));

		// Opened with true, the manager finds nothing for CAR although the files hold it.
		m = new SynonymManager(sys, user, true);
		assertFalse(m.get("CAR", out));
	}
}
