package m2.context.setting.manager;

import java.util.List;

import m2.context.setting.affilter.DbWatcherFilterSetting;
import m2.context.setting.affilter.DbWatcherFilterSettingList;
import m2.context.setting.affilter.Extension;

/**
 * Looks up attachment filter settings, and their extensions, by id.
 */
public class AttachFileFilterSettingManager {
	private final DbWatcherFilterSettingList settingList;

	private AttachFileFilterSettingManager(DbWatcherFilterSettingList settingList) {
		this.settingList = settingList;
	}

	/**
	 * The object is the filter setting list (DbWatcherFilterSettingList).
	 */
	public static AttachFileFilterSettingManager readFromObject(Object settingList) {
		return new AttachFileFilterSettingManager((DbWatcherFilterSettingList) settingList);
	}

	/**
	 * Null when no filter setting has this id.
	 */
	public DbWatcherFilterSetting getFilterSetting(String id) {
		for (DbWatcherFilterSetting s : settingList.getDbWatcherFilterSetting()) {
			if (s.getId().equals(id))
				return s;
		}
		return null;
	}

	/**
	 * The extension is matched ignoring case and a leading dot ("txt" finds ".TXT"); null when the
	 * filter setting or the extension is not there.
	 */
	public Extension retrieveExtension(String filterSettingId, String extensionName) {
		List<Extension> extensions = retrieveExtensionList(filterSettingId);
		if (extensions == null)
			return null;
		String name = stripDot(extensionName);
		for (Extension e : extensions) {
			if (stripDot(e.getName()).equalsIgnoreCase(name))
				return e;
		}
		return null;
	}

	/**
	 * Null when the filter setting is not there or lists no extensions.
	 */
	public List<Extension> retrieveExtensionList(String filterSettingId) {
		DbWatcherFilterSetting s = getFilterSetting(filterSettingId);
		return s == null ? null : s.getExtension();
	}

	private static String stripDot(String name) {
		name = name.trim();
		return name.startsWith(".") ? name.substring(1) : name;
	}
}
