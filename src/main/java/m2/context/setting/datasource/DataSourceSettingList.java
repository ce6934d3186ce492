/*
 * Binds the root dataSourceSettingList element to its data sources in document order; the list is
 * empty when none are given, and the getter returns the live list, so changes through it alter
 * this object.
 */
package m2.context.setting.datasource;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The databases the DB watchers read (setting/dataSourceSettingList.xml).
 */
@XmlRootElement(name = "dataSourceSettingList")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSourceSettingList {
	private List<DataSourceSetting> dataSourceSetting = new ArrayList<DataSourceSetting>();

	public List<DataSourceSetting> getDataSourceSetting() {
		return dataSourceSetting;
	}
}
