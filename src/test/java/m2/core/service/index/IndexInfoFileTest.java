/*
 * Round-trips an IndexInfoFile: the last sync time, last document id and sample collection setting
 * are written, then read back by a second instance on the same file. TestHome.open must run first
 * so that TestHome.sample can fetch the setting. Writing a null setting and reading again yields
 * null.
 */
package m2.core.service.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import m2.context.setting.collection.CollectionSetting;
import m2.context.setting.collection.IndexSetting;
import m2.core.service.TestHome;

public class IndexInfoFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writeAndRead() throws Exception {
		TestHome.open(tmp);
		File f = new File(tmp.getRoot(), "index.info");
		IndexInfoFile info = new IndexInfoFile(f);
		info.setLastSyncTime(1234567890123L);
		info.setLastDocumentId(42);
		info.setSetting(TestHome.sample(tmp.getRoot()));
		info.write();

		IndexInfoFile read = new IndexInfoFile(f);
		read.read();
		assertEquals(1234567890123L, read.getLastSyncTime());
		assertEquals(42, read.getLastDocumentId());
		CollectionSetting s = (CollectionSetting) read.getSetting();
		// Eight schema fields, with TEXT as the first index, as in the sample setting.
		assertEquals(8, s.getSchemaSetting().size());
		assertEquals("TEXT", ((IndexSetting) s.getIndexSetting().get(0)).getId());
		// The base directory set by TestHome.sample survives the round trip.
		assertEquals(tmp.getRoot().getPath(), s.getBaseDirectory());

		info.setSetting(null);
		info.write();
		read.read();
		assertNull(read.getSetting());
	}
}
