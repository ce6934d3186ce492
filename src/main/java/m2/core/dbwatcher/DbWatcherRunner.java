/*
 * Builds a CollectRequestInfo for each of four DbWatcher collection modes and hands it to
 * DbWatcher.executeDbWatcher. Every public entry point first calls createBaseRequestInfo. That
 * call resolves the data source and the optional filter setting by case-insensitive ID, builds the
 * field mappings, fills defaults and creates the insert, update, delete and filter directories
 * under baseDirectory/data. Each entry point then sets a numeric collect type, output file names,
 * pre, main and post SQL, and updated-ID inputs for its mode. SQL and I/O failures from the run
 * are rewrapped as NxException naming the mode, directory and watcher ID, while
 * InterruptedException passes through unchanged.
 */
package m2.core.dbwatcher;

import aiur.nexus.common.NxException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import m2.context.setting.affilter.DbWatcherFilterSetting;
import m2.context.setting.datasource.DataSourceSetting;
import m2.context.setting.dbwatcher.DbWatcherSetting;
import m2.context.setting.dbwatcher.MappingType;
import m2.context.setting.dbwatcher.Query;
import m2.core.dbwatcher.info.CollectRequestInfo;
import m2.core.dbwatcher.info.DataSourceInfo;
import m2.core.dbwatcher.info.FieldMappingInfo;
import m2.core.schema.DocumentSchema;

/**
 * DbWatcherの初期化を行い、DbWatcherをコールするサービスを提供する。<br/>
 *
 */
public class DbWatcherRunner {
	/**
	 * DbWatcherに関するデータソースの情報を設定し返す。<br/>
	 * １．引数のnameで示されたIDを持つデータソースをListから検索する。
	 * ２．見つからなかったらnullを返す。
	 * 
	 * @param name DbWatcherが利用したいデータソースのID
	 * @param setting データソースのリスト
	 * @return DbWatcherに取込みように変換されたデータソースの情報
	 */
	private static DataSourceInfo findDataSource(String name, List<DataSourceSetting> setting){
		// Linear scan in list order, so when two settings share an ID differing only in case, the
		// first one wins.
		for(int i = 0; i < setting.size(); i++){
			DataSourceSetting s = setting.get(i);
			// The call is made on name, so a null ID throws NullPointerException rather than
			// returning null.
			if (name.equalsIgnoreCase(s.getId())) {
				// A new DataSourceInfo is built on each match, copying driver, URL, user ID and
				// password from the setting.
				return new DataSourceInfo(s.getDriver(), s.getUrl(),
								 s.getUserid(), s.getPassword());
			}
		}
		return null;
	}

	/**
	 * DbWatcherに関するフィルターの情報を設定し返す。<br/>
	 * １．引数のnameで示されたIDを持つフィルター設定をListから検索する。
	 * ２．見つからなかったらnullを返す。
	 *
	 * @param name DbWatcherが利用したいフィルター設定のID
	 * @param setting フィルター設定のリスト
	 * @return 見つかったフィルター設定。見つからなかった場合はnull
	 */
	private static DbWatcherFilterSetting findFilterSetting(String name, List<DbWatcherFilterSetting> setting){
		for(int i = 0; i < setting.size(); i++){
			DbWatcherFilterSetting s = setting.get(i);
			// Same case-insensitive, first-match rule as findDataSource, but the setting object
			// itself is returned.
			if (name.equalsIgnoreCase(s.getId())) {
				return s;
			}
		}
		return null;
	}
	
	/**
	 * Collects each Query body in the same order into a new ArrayList; the result is mutable,
	 * which manualIncrementalCollect relies on when it appends further post queries.
	 */
	private static List<String> querySetToList(List<Query> list){
		List<String> result = new ArrayList<String> (list.size());
		for(int i = 0; i < list.size(); i++){
			String query = list.get(i).getBody();
			result.add(query);
		}
		return result;
	}
	
	/**
	 * DbWatcherの設定から、各収集処理に共通する収集要求情報を作成する。<br/>
	 * １．データソースとフィルター設定をIDで検索し、見つからなければ例外を投げる。<br/>
	 * ２．保管先の属性を設定するためにmappingListが参照される。<br/>
	 * ３．baseDirectory/data の下に insert, update, delete, filter ディレクトリを作成する。<br/>
	 * 
	 * @param setting DbWatcherの設定
	 * @param schema ドキュメントのスキーマ
	 * @param baseDirectory 収集データを置くベースディレクトリ
	 * @param dataSource データソースのリスト
	 * @param filterSetting フィルター設定のリスト
	 * @param isFieldUpdate フィールド更新用の収集かどうか
	 * @return 収集要求情報
	 */
	private static CollectRequestInfo createBaseRequestInfo(DbWatcherSetting setting,
											 DocumentSchema schema, String baseDirectory, List<DataSourceSetting> dataSource, 
											 List<DbWatcherFilterSetting> filterSetting,
											 boolean isFieldUpdate) 
													 throws NxException{	
		CollectRequestInfo info = new CollectRequestInfo(setting.getId());
		info.collectionID = setting.getCollectionID();
		info.fetchSize = setting.getFetchSize();

		String dataSourceId = setting.getDataSourceID();
		info.dataSource = findDataSource(dataSourceId, dataSource);
		// A missing data source is fatal because every mode needs a connection; nothing is
		// returned half-built.
		if (info.dataSource == null) {
			throw new NxException("DbWatcherRunner",	
					"[ERROR] setting data source", 
					"Cannot find specified data source : " + dataSourceId);
		}

		String filterSettingId = setting.getDbWatcherFilterSettingID();
		// A null or empty filter ID means no filter and is not an error; only a non-empty ID that
		// matches nothing throws.
		info.filterSetting = null;
		if ((filterSettingId != null) && (filterSettingId.length() > 0)) {
			info.filterSetting = findFilterSetting(filterSettingId, filterSetting);
			if (info.filterSetting == null) {
				throw new NxException("DbWatcherRunner",	
						"[ERROR] setting filter", 
						"Cannot find specified filter setting : " + filterSettingId);
			}
		}

		List<MappingType> mappingList = setting.getMappingList().getMapping();
		// isFieldUpdate is passed through so the mappings can differ for field-update collection,
		// the only mode that passes true.
		info.mapping = FieldMappingInfo.createFieldMappingInfo(schema, mappingList, isFieldUpdate);
		info.extensionClass = setting.getMappingList().getExtensionLabel();

		// The encoding is used both for reading and writing and as the extension of every output
		// file name built by the callers, e.g. watcher w1 in full mode gives w1_fi.UTF-8 when no
		// encoding is set.
		String encoding = setting.getEncoding();
		if (encoding == null) {
			info.encoding = "UTF-8";
		}
		else {
			info.encoding = encoding;
		}

		// All output paths are built under this directory; baseDirectory "/x" gives
		// "/x/data/insert/", "/x/data/update/" and so on.
		info.collectionHomeDirectory = baseDirectory + "/data";
		
		// All four subdirectories are created for every mode, even those a given mode never writes
		// to, so later writers can assume they exist.
		new File(info.collectionHomeDirectory + "/insert/").mkdirs();
		new File(info.collectionHomeDirectory + "/update/").mkdirs();
		new File(info.collectionHomeDirectory + "/delete/").mkdirs();
		new File(info.collectionHomeDirectory + "/filter/").mkdirs();
		// Zero or a negative value falls back to 1000, e.g. 0 gives 1000 and 500 stays 500.
		info.bulkFactor = (setting.getBulkFactor() > 0)?setting.getBulkFactor():1000;
		
		return info;
	}

	public static DbWatcher.DbWatcherResult fullCollect(DbWatcherSetting setting,
										String baseDirectory, DocumentSchema schema, List<DataSourceSetting> dataSource, 
										List<DbWatcherFilterSetting> filterSetting) throws NxException, InterruptedException {

		CollectRequestInfo info = 
			createBaseRequestInfo(setting, schema, baseDirectory, dataSource, filterSetting, false);
		// Collect type 1 marks full collection; modes 2 to 4 set 2, 3 and 4 the same way.
		info.collectType = 1;

		String watcherId = setting.getId();
		info.insertFilename = info.collectionHomeDirectory + "/insert/" + watcherId + "_fi." + info.encoding;
		// Full collection writes only an insert file, so no delete file name is set, and with no
		// ID list or ID query no updated-ID input is given.
		info.deleteFilename = null;
		
		info.preSqlQuery = querySetToList(setting.getFullCollectSqlPre().getQuery());
		info.mainSqlQuery = setting.getFullCollectSql();
		info.postSqlQuery = querySetToList(setting.getFullCollectSqlPost().getQuery());
		info.updatedIdList = null;
		info.getUpdatedIdQuery = null;
		
		// A missing main SQL becomes an empty string, so the run gets "" rather than null; each
		// mode repeats this.
		if(info.mainSqlQuery == null) {
			info.mainSqlQuery = "";
		}
			 
		try {
			return DbWatcher.executeDbWatcher(info);
		}
		catch(SQLException e) {
			throw (new NxException("DbWatcherRunner",
					"[ERROR] collecting documents",
					"Cannot collect(full) documents with DbWatcher : " 
										 + baseDirectory + " / " + watcherId, e));
				
		} catch (IOException e) {
			throw (new NxException("DbWatcherRunner",
					"[ERROR] collecting documents",
					"Cannot collect(full) documents with DbWatcher : " 
										 + baseDirectory + " / " + watcherId, e));
		}
	}

	public static DbWatcher.DbWatcherResult autoIncrementalCollcetion(DbWatcherSetting setting,
			String baseDirectory, DocumentSchema schema, List<DataSourceSetting> dataSource, 
 			List<DbWatcherFilterSetting> filterSetting) throws NxException, InterruptedException {

		CollectRequestInfo info = 
			createBaseRequestInfo(setting, schema, baseDirectory, dataSource, filterSetting, false);
		// Auto incremental writes inserts and deletes under the _ai suffix and uses the update-ID
		// select SQL to find changed rows, with no caller-supplied ID list.
		info.collectType = 2;

		String watcherId = setting.getId();
		info.insertFilename = info.collectionHomeDirectory + "/insert/" + watcherId + "_ai." + info.encoding;
		info.deleteFilename = info.collectionHomeDirectory + "/delete/" + watcherId + "_ai." + info.encoding;
		
		// The auto update-check pre and post queries are shared with manualIncrementalCollect,
		// which appends them after its own.
		info.preSqlQuery = querySetToList(setting.getAutoUpdateCheckPre().getQuery());
		info.mainSqlQuery = setting.getIncCollectSql();
		info.postSqlQuery = querySetToList(setting.getAutoUpdateCheckPost().getQuery());
		info.updatedIdList = null;
		info.getUpdatedIdQuery = setting.getUpdateIdSelectSql();
		
		if(info.mainSqlQuery == null) {
			info.mainSqlQuery = "";
		}
		
		try {
			return DbWatcher.executeDbWatcher(info);
		}
		catch(SQLException e) {
			throw (new NxException("DbWatcherRunner",
					"[ERROR] collecting documents",
					"Cannot collect(auto incremental) documents with DbWatcher : " 
										 + baseDirectory + " / " + watcherId, e));
				
		} catch (IOException e) {
			throw (new NxException("DbWatcherRunner",
					"[ERROR] collecting documents",
					"Cannot collect(auto incremental) documents with DbWatcher : " 
										 + baseDirectory + " / " + watcherId, e));
		}
	}
	
	public static DbWatcher.DbWatcherResult manualIncrementalCollect(DbWatcherSetting setting,
			String baseDirectory, DocumentSchema schema, List<DataSourceSetting> dataSource, 
			List<DbWatcherFilterSetting> filterSetting, String idList[]) throws NxException, InterruptedException {
		CollectRequestInfo info = 
				createBaseRequestInfo(setting, schema, baseDirectory, dataSource, filterSetting, false);
			// Manual incremental uses the same main SQL and update-ID query as auto incremental,
			// but also takes the caller's explicit idList.
			info.collectType = 3;

			String watcherId = setting.getId();
			info.insertFilename = info.collectionHomeDirectory + "/insert/" + watcherId + "_mi." + info.encoding;
			info.deleteFilename = info.collectionHomeDirectory + "/delete/" + watcherId + "_mi." + info.encoding;
			
			// Pre queries run in order: the manual update-check SQL first, then each auto
			// update-check pre query, e.g. [manual, autoPre1, autoPre2].
			info.preSqlQuery = new ArrayList<String>();
			info.preSqlQuery.add(setting.getManualUpdateCheckSql());
			List<String> incPreList = querySetToList(setting.getAutoUpdateCheckPre().getQuery());
			for(int i = 0; i < incPreList.size(); i++){
				info.preSqlQuery.add(incPreList.get(i));
			}
			info.mainSqlQuery = setting.getIncCollectSql();
			// Post queries are the manual post queries followed by the auto post queries;
			// appending works because querySetToList returns a new mutable list.
			info.postSqlQuery = querySetToList(setting.getManualUpdateCheckPost().getQuery());
			List<String> incPostList = querySetToList(setting.getAutoUpdateCheckPost().getQuery());
			for(int i = 0; i < incPostList.size(); i++){
				info.postSqlQuery.add(incPostList.get(i));
			}

			// The caller's array is stored as given, with no copy and no null check.
			info.updatedIdList = idList;
			info.getUpdatedIdQuery = setting.getUpdateIdSelectSql();
			
			if(info.mainSqlQuery == null) {
				info.mainSqlQuery = "";
			}
			 
			try {
				return DbWatcher.executeDbWatcher(info);
			}
			catch(SQLException e) {
				throw (new NxException("DbWatcherRunner",
						"[ERROR] collecting documents",
						"Cannot collect(manual incremental) documents with DbWatcher : " 
											 + baseDirectory + " / " + watcherId, e));
					
			} catch (IOException e) {
				throw (new NxException("DbWatcherRunner",
						"[ERROR] collecting documents",
						"Cannot collect(manual incremental) documents with DbWatcher : " 
											 + baseDirectory + " / " + watcherId, e));
			}
	}
	
	public static DbWatcher.DbWatcherResult fieldUpdateCollect(DbWatcherSetting setting,
			String baseDirectory, DocumentSchema schema, List<DataSourceSetting> dataSource, 
			List<DbWatcherFilterSetting> filterSetting) throws NxException, InterruptedException {

		// Field update is the only mode that builds mappings with isFieldUpdate set to true.
		CollectRequestInfo info = 
			createBaseRequestInfo(setting, schema, baseDirectory, dataSource, filterSetting, true);
		info.collectType = 4;

		String watcherId = setting.getId();
		// Unlike the other modes, the main output file goes into the update directory rather than
		// insert, with the _fu suffix.
		info.insertFilename = info.collectionHomeDirectory + "/update/" + watcherId + "_fu." + info.encoding;
		info.deleteFilename = info.collectionHomeDirectory + "/delete/" + watcherId + "_fu." + info.encoding;
		
		info.preSqlQuery = querySetToList(setting.getFieldUpdateCollectSqlPre().getQuery());
		info.mainSqlQuery = setting.getFieldUpdateCollectSql();
		info.postSqlQuery = querySetToList(setting.getFieldUpdateCollectSqlPost().getQuery());
		info.updatedIdList = null;
		// Changed IDs come from the field-update ID select SQL instead of the incremental one.
		info.getUpdatedIdQuery = setting.getFieldUpdateIdSelectSql();
		
		if(info.mainSqlQuery == null) {
			info.mainSqlQuery = "";
		}
		
		try {
			return DbWatcher.executeDbWatcher(info);
		}
		catch(SQLException e) {
			throw (new NxException("DbWatcherRunner",
					"[ERROR] collecting documents",
					"Cannot collect(field update) documents with DbWatcher : " 
										 + baseDirectory + " / " + watcherId, e));
				
		} catch (IOException e) {
			throw (new NxException("DbWatcherRunner",
					"[ERROR] collecting documents",
					"Cannot collect(field update) documents with DbWatcher : " 
										 + baseDirectory + " / " + watcherId, e));
		}
	}

}
