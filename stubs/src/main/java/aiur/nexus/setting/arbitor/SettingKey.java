/*
 * Stand-in for the host server's setting key (aiur.nexus, not to be had): names one setting file,
 * <home>/setting/<path>/<name>.xml (no path: directly under setting/). Slashes at either end of
 * the path do not count, so "news/dbwatcher/" and "news/dbwatcher" are the same key.
 */
package aiur.nexus.setting.arbitor;

public class SettingKey {
	private final String path;
	private final String name;

	public SettingKey(String path, String name) {
		String p = path == null ? "" : path.trim();
		while (p.startsWith("/"))
			p = p.substring(1);
		while (p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		this.path = p;
		this.name = name;
	}

	/** setting/<collection>/collectionSetting.xml */
	public static SettingKey createCollectionKey(String collectionID) {
		return new SettingKey(collectionID, "collectionSetting");
	}

	/** setting/collectionList.xml */
	public static SettingKey createCollectionListKey() {
		return new SettingKey(null, "collectionList");
	}

	/** setting/<collection>/dbWatcherList.xml */
	public static SettingKey createDBWatcherListKey(String collectionID) {
		return new SettingKey(collectionID, "dbWatcherList");
	}

	/** setting/<collection>/dbwatcher/<watcher id>.xml */
	public static SettingKey createDBWatcherKey(String collectionID, String watcherID) {
		return new SettingKey(collectionID + "/dbwatcher", watcherID);
	}

	/** setting/dataSourceSettingList.xml */
	public static SettingKey createDataSourceKey() {
		return new SettingKey(null, "dataSourceSettingList");
	}

	/** setting/dbWatcherFilterSettingList.xml */
	public static SettingKey createDBWatcherFilterKey() {
		return new SettingKey(null, "dbWatcherFilterSettingList");
	}

	/** The file's path under the setting directory, e.g. "news/dbwatcher/w1.xml". */
	public String getRelativePath() {
		return (path.isEmpty() ? "" : path + "/") + name + ".xml";
	}

	public boolean equals(Object o) {
		if (!(o instanceof SettingKey))
			return false;
		SettingKey k = (SettingKey) o;
		return path.equals(k.path) && name.equals(k.name);
	}

	public int hashCode() {
		return path.hashCode() * 31 + name.hashCode();
	}

	public String toString() {
		return getRelativePath();
	}
}
