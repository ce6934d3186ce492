/*
 * Checks CoreSettingService lookups against the sample home's settings and how the service reports
 * changed settings. setUp copies a fresh home before each test, so files changed by edit() never
 * leak between tests. An edit becomes visible only after SettingManagerClient.reload.
 * migrateCollectionSetting records the current collection setting as applied, and the updated,
 * index-updated and schema-updated checks compare against that applied copy.
 */
package m2.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aiur.nexus.setting.client.SettingManagerClient;
import m2.context.setting.collection.CollectionSetting;
import m2.context.setting.collection.SortField;
import m2.context.setting.collection.SortSetting;
import m2.context.setting.dbwatcher.DbWatcherSetting;

/**
 * Setting lookups through the host stand-in on the sample home, and how changed settings show.
 */
public class CoreSettingServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;
	/**
	 * A shared singleton, so each call reads the home that setUp has just reopened.
	 */
	private CoreSettingService settings = CoreSettingService.getInstance();

	@Before
	public void setUp() throws Exception {
		home = TestHome.open(tmp);
	}

	/**
	 * Asserting the old text is present makes a changed sample file fail here, instead of leaving
	 * the file silently untouched.
	 */
	private void edit(String file, String from, String to) throws Exception {
		File f = new File(home, "setting/" + file);
		String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		assertTrue(s.contains(from));
		Files.write(f.toPath(), s.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void lookups() throws Exception {
		assertEquals(Arrays.asList("sample"), settings.getCollectionList());
		assertEquals("main", settings.getCollectionSetting("sample").getServer());
		assertNull(settings.getCollectionSetting("none"));
		// The watcher's key is spelt three ways in the code; all name one file.
		DbWatcherSetting w = settings.getDBWatcherSetting("sample", "w1");
		assertEquals("sample", w.getCollectionID());
		// The list lookup hands back the very object the single lookup returned.
		assertSame(w, settings.getDbWatcherSettingList("sample").get(0));
		assertEquals(1, settings.getDbWatcherListSetting("sample").getElement().size());
		assertEquals("jdbc:postgresql://localhost:5432/m2sample", settings.getDataSourceSettingList().get(0).getUrl());
		assertEquals(1, settings.getFilterSettingList().size());
		assertNull(settings.getFilterSetting("default").getExtension());

		edit("dbWatcherFilterSettingList.xml", "</internalFileFilterDefaultEncoding>",
				"</internalFileFilterDefaultEncoding><extension><name>.txt</name><encoding>EUC-KR</encoding></extension>");
		// Without reload the service keeps answering from the settings read before the edit.
		SettingManagerClient.getInstance().reload();
		// The extension was written as .txt, yet TXT finds it, while doc, which is absent, gives
		// null.
		assertEquals("EUC-KR", settings.getExtension("default", "TXT").getEncoding());
		assertEquals(1, settings.getExtensionList("default").size());
		assertNull(settings.getExtension("default", "doc"));
	}

	@Test
	public void updatedSettings() throws Exception {
		SettingManagerClient client = SettingManagerClient.getInstance();
		// Updated until the host records the collection's setting as applied.
		assertTrue(settings.isUpdated("sample"));
		client.migrateCollectionSetting("sample");
		assertFalse(settings.isUpdated("sample"));
		// Only the collection setting was migrated, so watcher w1 still counts as updated.
		assertTrue(settings.isUpdated("sample", "w1"));
		assertFalse(settings.isIndexUpdated("sample"));

		// A sort order change counts as an index change but not a schema change.
		edit("sample/collectionSetting.xml", "<order>DESC</order>", "<order>ASC</order>");
		client.reload();
		assertTrue(settings.isUpdated("sample"));
		assertTrue(settings.isIndexUpdated("sample"));
		assertFalse(settings.isSchemaUpdated("sample"));
		// The old setting is the last applied copy, so it still holds DESC after the edit.
		CollectionSetting old = (CollectionSetting) client.getOldSetting("sample", "collectionSetting");
		SortSetting sort = (SortSetting) old.getSortSetting().get(0);
		assertEquals("DESC", ((SortField) sort.getSortField().get(0)).getOrder());

		// The old setting is the applied one: the sort change is applied, then the schema changes.
		client.migrateCollectionSetting("sample");
		// Against the newly applied ASC copy, changing a schema default value is a schema change
		// only.
		edit("sample/collectionSetting.xml", "<defaultValue>ETC</defaultValue>", "<defaultValue>NONE</defaultValue>");
		client.reload();
		assertTrue(settings.isSchemaUpdated("sample"));
		assertFalse(settings.isIndexUpdated("sample"));
	}
}
