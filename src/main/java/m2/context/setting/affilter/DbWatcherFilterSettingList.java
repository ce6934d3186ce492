/*
 * Binds the attachment filter settings from XML through field access; each dbWatcherFilterSetting
 * element becomes one entry of a list that starts empty rather than null.
 */
package m2.context.setting.affilter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The attachment filter settings (setting/dbWatcherFilterSettingList.xml).
 */
@XmlRootElement(name = "dbWatcherFilterSettingList")
@XmlAccessorType(XmlAccessType.FIELD)
public class DbWatcherFilterSettingList {
	private List<DbWatcherFilterSetting> dbWatcherFilterSetting = new ArrayList<DbWatcherFilterSetting>();

	public List<DbWatcherFilterSetting> getDbWatcherFilterSetting() {
		return dbWatcherFilterSetting;
	}
}
