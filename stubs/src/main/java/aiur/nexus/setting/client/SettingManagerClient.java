/*
 * Stand-in for the host server's setting client (aiur.nexus, not to be had): reads the settings
 * from XML files under <home>/setting/ (the file of a key: see SettingKey) with JAXB, and keeps
 * them until reload(). Home is the one open(home) names, else M2SEnv.getHome(); the settings read
 * so far are forgotten when the home changes.
 *
 * Old and new: the host records a collection's setting as applied, under <absolute
 * prefix>/setting/ (migrateCollectionSetting records its current setting there); isUpdated tells
 * whether a setting differs from that copy (true when there is none), and getOldSetting gives that
 * copy. A setting with no applied copy (the collection list) has as its old one the version held
 * before the last reload(), which reads every setting read so far again (null before any reload,
 * or for a setting first read after it). A missing file is a null setting.
 */
package aiur.nexus.setting.client;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import m2.context.setting.affilter.DbWatcherFilterSettingList;
import m2.context.setting.collection.CollectionSetting;
import m2.context.setting.collectionlist.CollectionList;
import m2.context.setting.collectionmapping.CollectionMappingSetting;
import m2.context.setting.datasource.DataSourceSettingList;
import m2.context.setting.dbwatcher.DbWatcherSetting;
import m2.context.setting.dbwatcherlist.DbWatcherList;
import m2.context.setting.nexussetting.NexusSettingType;
import m2.context.setting.serverlist.ServerList;
import aiur.forge.util.M2SEnv;
import aiur.nexus.common.NxException;
import aiur.nexus.network.NetworkManager;
import aiur.nexus.setting.arbitor.SettingKey;

public class SettingManagerClient {
	private static final SettingManagerClient instance = new SettingManagerClient();

	private static JAXBContext context;

	/** The home named by open, or null to follow M2SEnv.getHome(). */
	private String home;

	/** The home the settings below were read from. */
	private String readHome;

	/** Settings read so far: the file's bytes and the object, now and before the last reload. */
	private final Map<SettingKey, Setting> settings = new HashMap<SettingKey, Setting>();

	private static class Setting {
		byte[] bytes;
		Object current;
		Object old;
	}

	private SettingManagerClient() {
	}

	public static SettingManagerClient getInstance() {
		return instance;
	}

	/** Reads the settings of this home from now on (null: of M2SEnv.getHome()). */
	public synchronized void open(String home) {
		this.home = home;
		settings.clear();
	}

	public synchronized Object getSetting(SettingKey key) {
		return setting(key).current;
	}

	public Object getSetting(String name) {
		return getSetting(new SettingKey(null, name));
	}

	public Object getSetting(String path, String name) {
		return getSetting(new SettingKey(path, name));
	}

	public synchronized Object getOldSetting(SettingKey key) {
		File applied = applied(key);
		if (applied.isFile())
			return unmarshal(read(applied), applied);
		Setting s = settings.get(key);
		return s == null ? null : s.old;
	}

	public Object getOldSetting(String path, String name) {
		return getOldSetting(new SettingKey(path, name));
	}

	public synchronized boolean isUpdated(SettingKey key) {
		byte[] applied = read(applied(key));
		return applied == null || !Arrays.equals(applied, setting(key).bytes);
	}

	public boolean isUpdated(String path, String name) {
		return isUpdated(new SettingKey(path, name));
	}

	/** Records the collection's current setting as the one applied. */
	public synchronized void migrateCollectionSetting(String collectionID) throws NxException {
		SettingKey key = SettingKey.createCollectionKey(collectionID);
		byte[] bytes = setting(key).bytes;
		if (bytes == null)
			throw new NxException("SettingManagerClient", "[ERROR] migrate collection setting",
					"Collection setting does not exist : " + collectionID);
		File applied = applied(key);
		try {
			applied.getParentFile().mkdirs();
			Files.write(applied.toPath(), bytes);
		} catch (IOException e) {
			throw new NxException("SettingManagerClient", "[ERROR] migrate collection setting",
					"Cannot write collection setting : " + applied, e);
		}
	}

	/** Reads every setting read so far again; the versions held until now become the old ones. */
	public synchronized void reload() {
		home();
		for (Map.Entry<SettingKey, Setting> e : settings.entrySet()) {
			Setting s = e.getValue();
			Setting now = load(e.getKey());
			s.old = s.current;
			s.current = now.current;
			s.bytes = now.bytes;
		}
	}

	/** The copy of a setting that the host recorded as applied. */
	private File applied(SettingKey key) {
		return new File(getAbsolutePrefix(), "setting/" + key.getRelativePath());
	}

	/** <home>/servers/<this server's name>, absolute. */
	public String getAbsolutePrefix() {
		return new File(home(), "servers/" + NetworkManager.getInstance().getMyServerName()).getAbsolutePath();
	}

	public NexusSettingType getNexusSetting() {
		return (NexusSettingType) getSetting(null, "nexusSetting");
	}

	public ServerList getServerList() {
		return (ServerList) getSetting(null, "serverList");
	}

	private synchronized String home() {
		String h = home != null ? home : M2SEnv.getHome();
		if (h == null)
			throw new IllegalStateException("No home: set the system property m2s.home or M2S_HOME");
		if (!h.equals(readHome)) {
			settings.clear();
			readHome = h;
		}
		return h;
	}

	private Setting setting(SettingKey key) {
		home();
		Setting s = settings.get(key);
		if (s == null) {
			s = load(key);
			settings.put(key, s);
		}
		return s;
	}

	/** A file that is not there gives a null setting; one that cannot be read as a setting throws. */
	private Setting load(SettingKey key) {
		Setting s = new Setting();
		File file = new File(home(), "setting/" + key.getRelativePath());
		s.bytes = read(file);
		if (s.bytes != null)
			s.current = unmarshal(s.bytes, file);
		return s;
	}

	private static Object unmarshal(byte[] bytes, File file) {
		try {
			return context().createUnmarshaller().unmarshal(new ByteArrayInputStream(bytes));
		} catch (JAXBException e) {
			throw new IllegalStateException("Cannot read setting : " + file, e);
		}
	}

	private static byte[] read(File file) {
		if (!file.isFile())
			return null;
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read setting : " + file, e);
		}
	}

	private static synchronized JAXBContext context() throws JAXBException {
		if (context == null)
			context = JAXBContext.newInstance(NexusSettingType.class, ServerList.class, CollectionList.class,
					CollectionSetting.class, DbWatcherList.class, DbWatcherSetting.class, DataSourceSettingList.class,
					DbWatcherFilterSettingList.class, CollectionMappingSetting.class);
		return context;
	}
}
