package m2.core.dbwatcher.info;

/**
 * Dataclass only. (RDBMS connection information of a data source)
 */
public class DataSourceInfo {
	/** JDBC driver class name */
	public final String driverClass;
	/** JDBC URL */
	public final String url;
	/** DB user */
	public final String username;
	/** DB password */
	public final String password;

	public DataSourceInfo(String driverClass, String url, String username, String password) {
		this.driverClass = driverClass;
		this.url = url;
		this.username = username;
		this.password = password;
	}
}
