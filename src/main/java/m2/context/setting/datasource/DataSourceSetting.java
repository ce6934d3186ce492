/*
 * Binds one data source's id, driver class name, JDBC URL, user id and password as plain strings,
 * each null when its element is absent.
 */
package m2.context.setting.datasource;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A JDBC data source: driver class, URL and account.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSourceSetting {
	private String id;
	private String driver;
	private String url;
	private String userid;
	private String password;

	public String getId() {
		return id;
	}

	public String getDriver() {
		return driver;
	}

	public String getUrl() {
		return url;
	}

	public String getUserid() {
		return userid;
	}

	public String getPassword() {
		return password;
	}
}
