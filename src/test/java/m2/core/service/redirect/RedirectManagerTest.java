/*
 * Checks that a redirect entry yields its URL only while today lies inside the entry's date range,
 * after the dictionary is saved and read back by a new manager.
 */
package m2.core.service.redirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aiur.forge.util.vector.CharVector;
import m2.context.msg.RedirectDictionary;

public class RedirectManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void urlOnlyWithinDates() throws Exception {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		File f = new File(tmp.getRoot(), "redirect.dic");
		RedirectManager m = new RedirectManager(f, false);
		RedirectDictionary d = new RedirectDictionary(1);
		// A value is a start date and an end date as yyyyMMdd, then the URL; today to today is a
		// range of just this day.
		d.put("SALE", today + today + "http://localhost/sale");
		// This range ended 20001231, so the entry is expired and get fails.
		d.put("OLD", "2000010120001231http://localhost/old");
		// A URL part of blanks gives no result even inside its dates.
		d.put("NOURL", today + today + "  ");
		m.replace(d);

		m = new RedirectManager(f, false);
		CharVector out = new CharVector();
		assertTrue(m.get("sale", out));
		assertEquals("http://localhost/sale", out.toString());
		assertFalse(m.get("OLD", out));
		assertFalse(m.get("NOURL", out));
		assertFalse(m.get("NONE", out));
	}
}
