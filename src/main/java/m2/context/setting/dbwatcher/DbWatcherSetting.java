/*
 * Binds one DB watcher's settings through JAXB: the collection and data source it uses, an
 * optional filter setting id, fetch and bulk sizes, the column mappings and the SQL for full,
 * incremental, manual and field-update collection. Each main statement is a plain string, null
 * when absent. The statements run around it are QuerySetType objects created empty up front, so
 * callers can loop over their queries without a null check. The ints are zero when not set.
 */
package m2.context.setting.dbwatcher;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A DB watcher: where it reads (data source), how columns map to schema fields, and the SQL of each
 * kind of collection (setting/<collection>/dbwatcher/<id>.xml). The pre and post query lists are
 * empty when not given.
 */
@XmlRootElement(name = "dbWatcherSetting")
@XmlAccessorType(XmlAccessType.FIELD)
public class DbWatcherSetting {
	private String id;
	private String collectionID;
	private String dataSourceID;
	/**
	 * Null when the element is absent; passed as is to
	 * AttachFileFilterSettingManager.getFilterSetting, a null id matches no setting, since
	 * String.equals(null) is false, and the lookup returns null.
	 */
	private String dbWatcherFilterSettingID;
	private String encoding;
	private int fetchSize;
	private int bulkFactor;
	/**
	 * mappingList has no initializer, so it stays null when the element is missing, unlike the
	 * query sets.
	 */
	private MappingListType mappingList;
	/**
	 * Created empty so that a missing fullCollectSqlPre element still yields an object with an
	 * empty query list; the other QuerySetType fields follow the same rule.
	 */
	private QuerySetType fullCollectSqlPre = new QuerySetType();
	private String fullCollectSql;
	private QuerySetType fullCollectSqlPost = new QuerySetType();
	private QuerySetType autoUpdateCheckPre = new QuerySetType();
	private String updateIdSelectSql;
	private String incCollectSql;
	private QuerySetType autoUpdateCheckPost = new QuerySetType();
	private String manualUpdateCheckSql;
	private QuerySetType manualUpdateCheckPost = new QuerySetType();
	private QuerySetType fieldUpdateCollectSqlPre = new QuerySetType();
	private String fieldUpdateIdSelectSql;
	private String fieldUpdateCollectSql;
	private QuerySetType fieldUpdateCollectSqlPost = new QuerySetType();

	public String getId() {
		return id;
	}

	public String getCollectionID() {
		return collectionID;
	}

	public String getDataSourceID() {
		return dataSourceID;
	}

	public String getDbWatcherFilterSettingID() {
		return dbWatcherFilterSettingID;
	}

	public String getEncoding() {
		return encoding;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	public int getBulkFactor() {
		return bulkFactor;
	}

	public MappingListType getMappingList() {
		return mappingList;
	}

	public QuerySetType getFullCollectSqlPre() {
		return fullCollectSqlPre;
	}

	public String getFullCollectSql() {
		return fullCollectSql;
	}

	public QuerySetType getFullCollectSqlPost() {
		return fullCollectSqlPost;
	}

	public QuerySetType getAutoUpdateCheckPre() {
		return autoUpdateCheckPre;
	}

	public String getUpdateIdSelectSql() {
		return updateIdSelectSql;
	}

	public String getIncCollectSql() {
		return incCollectSql;
	}

	public QuerySetType getAutoUpdateCheckPost() {
		return autoUpdateCheckPost;
	}

	public String getManualUpdateCheckSql() {
		return manualUpdateCheckSql;
	}

	public QuerySetType getManualUpdateCheckPost() {
		return manualUpdateCheckPost;
	}

	public QuerySetType getFieldUpdateCollectSqlPre() {
		return fieldUpdateCollectSqlPre;
	}

	public String getFieldUpdateIdSelectSql() {
		return fieldUpdateIdSelectSql;
	}

	public String getFieldUpdateCollectSql() {
		return fieldUpdateCollectSql;
	}

	public QuerySetType getFieldUpdateCollectSqlPost() {
		return fieldUpdateCollectSqlPost;
	}
}
