/*
 * Collects the rows of a database query into tagged document files for indexing, and writes the
 * IDs that no longer appear as a deleted list. collect drives one run: it loads the driver, lets
 * the subclass prepare and supply a set of known IDs, runs the main query and builds field mappers
 * from the result columns. It then reads rows in batches, and each batch goes through attachment
 * filtering, field modifiers and the split file writer. Each fetched row's ID is removed from the
 * shared ID set, so the IDs left at the end become the deleted list. executeDbWatcher picks the
 * subclass from the collect type.
 */
package m2.core.dbwatcher;

import aiur.forge.rdbms.ConnectionFactory;
import aiur.nexus.common.NxException;
import aiur.nexus.common.NxWarning;
import aiur.nexus.common.msg.AlertingReqMsg;
import aiur.nexus.service.dispatcher.Dispatcher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import m2.context.common.ContextException;
import m2.context.msg.status.IndexingStatus;
import m2.core.dbwatcher.dbcolumn.DbColumnValue;
import m2.core.dbwatcher.filter.ExternalFileFilter;
import m2.core.dbwatcher.filter.FileFilteringInfo;
import m2.core.dbwatcher.filter.InternalFileFilter;
import m2.core.dbwatcher.info.CollectRequestInfo;
import m2.core.dbwatcher.info.DataSourceInfo;
import m2.core.dbwatcher.info.FieldMappingInfo;
import m2.core.dbwatcher.mapper.DirectFieldMapper;
import m2.core.dbwatcher.mapper.DummyFieldMapper;
import m2.core.dbwatcher.mapper.FieldMapper;
import m2.core.dbwatcher.modifier.FieldModifier;
import m2.core.dbwatcher.modifier.HtmlTagRemoveModifier;
import m2.core.dbwatcher.rdbms.RdbmsSupporter;

public abstract class DbWatcher {
	// db watcher update rate
	private static final int UPDATE_RATE = 10000;

	// default file encoding
	private static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * Each document sits between these two markers, and each marker ends with a newline; field
	 * values inside use the tags of their own mappers.
	 */
	private static final char[] OPEN_TAG  = "(DQ_DOC\n".toCharArray();
	private static final char[] CLOSE_TAG = ")DQ_DOC\n".toCharArray();

	/**
	 * Watcher ID used only as a log prefix; it stays null until collect sets it, and
	 * executeUpdateQuery then logs without a prefix.
	 */
	private String id = null;
	
	// collect request information
	CollectRequestInfo collectRequestInfo = null;

	// data source (RDBMS) information
	private DataSourceInfo dataSource;
	// number of document field set
	private int documentFieldSize;
	// field mapper array
	private FieldMapper[] fieldMapper;
	
	// index of field which need modifier
	int[] modifiers;
	// field modifier array
	private FieldModifier[] fieldModifier;
	// index of ID field in document field set.
	private int idFieldIndex;
	// number of SQL columns
	private int sqlColumnSize;
	// DB column value getter
	private DbColumnValue[] columnValue;
	// RDBMS Depended Instance
	private RdbmsSupporter supporter;
	// updated ID list
	private Set<String>updatedIdList;
	
	// need file filteing.
	private boolean useFileFilter;
	// index of field which need file filtering in document
	private int[] useFileFilterIndex;
	// meta field index
	private int[] filterMetaIndex;
	
	// file filter
	private InternalFileFilter internalFilter;
	private ExternalFileFilter externalFilter;
	
	public CollectRequestInfo getCollectRequestInfo(){
		return collectRequestInfo;
	}

	/**
	 * Must run before createConnection or any use of the supporter, because both read the fields
	 * set here; a missing driver class becomes an SQLException and leaves the data source unset.
	 */
	private void setDataSource(DataSourceInfo info)
		throws SQLException
	{
		// load driver
		try{
			Class.forName(info.driverClass);
		}catch(ClassNotFoundException e){
			throw new SQLException("Cannot set data source (RDBMS connection infomation). Class not found : " +info.driverClass);
		}

		dataSource = info;

		// creat RDBMS supporter
		supporter = RdbmsSupporter.createRdbmsSupporter(info.driverClass);
	}

	/**
	 * Opens a new connection on each call from the stored URL and credentials; the caller owns it
	 * and must release it.
	 */
	public Connection createConnection()
		throws SQLException
	{
		return DriverManager.getConnection(dataSource.url, dataSource.username, dataSource.password);
	}

	public void releaseConnection(Connection con)
		throws SQLException
	{
		if ((con != null) && !con.isClosed())
			 con.close();
	}

	/**
	 * Runs one statement on its own connection and closes both in finally, even if the update
	 * throws; the affected row count is only logged.
	 */
	protected void executeUpdateQuery(String query)
		throws SQLException
	{
		Connection con = null;
		Statement  stmt = null;
		try {
			con = createConnection();
			stmt = con.createStatement();
			int count = stmt.executeUpdate(query);
			if (id == null) {
				System.out.println(count + " rows are updated.");
			}
			else {
				System.out.println("[" + id + "] " + count + " rows are updated.");
			}
		} finally {
			if (stmt != null)
				stmt.close();
			if (con != null)
				releaseConnection(con);
		}
	}

	/**
	 * Each query runs on a separate connection; a null list does nothing, and the first failure
	 * stops the remaining queries.
	 */
	protected void executeUpdateQueries(List<String> queries)
		throws SQLException
	{
		if (queries != null)
			for (int i = 0; i < queries.size(); i++)
				executeUpdateQuery(queries.get(i));
	}

	/**
	 * Case-insensitive search over the result columns that returns the first match's zero-based
	 * position, or -1 when the name is null or absent; it is valid only after setResultSetColumn.
	 */
	private int getColumnIndex(String name)
	{
		if (name == null) return -1;

		for (int i = 0; i < sqlColumnSize; i++)
			if (columnValue[i].getName().equalsIgnoreCase(name))
				return i;

		return -1;
	}

	/**
	 * JDBC numbers columns from 1, so metadata column i+1 fills slot i, while the supporter still
	 * receives the 1-based index for reading values.
	 */
	private void setResultSetColumn(ResultSetMetaData meta)
		throws SQLException
	{
		sqlColumnSize = meta.getColumnCount();

		columnValue = new DbColumnValue[sqlColumnSize];
		for (int i = 0; i < sqlColumnSize; i++){
			String name = meta.getColumnName(i+1);
			int    type = meta.getColumnType(i+1);

			columnValue[i] = supporter.getDbColumnValue(name, i+1, type);
		}
	}

	/**
	 * Needs columnValue already filled, since both direct and extension mappers resolve against
	 * it. Each configured field gets an extension mapper, a placeholder for a file meta field, or
	 * a direct column copy, and exactly one field must be marked as the ID.
	 */
	private void setFieldMapper(CollectRequestInfo requestInfo, DbWatcherExtension extension)
		throws SQLException, IOException
	{
		FieldMappingInfo[] mappingInfo = requestInfo.mapping;
		documentFieldSize = mappingInfo.length;
		fieldMapper  = new FieldMapper[documentFieldSize];
		fieldModifier = new FieldModifier[documentFieldSize];
		idFieldIndex = -1;
		useFileFilter = false;
		
		// get number of modified field
		int modifierCount = 0;
		// get number of file filter using field
		int filterCount = 0; 
		
		for (int i = 0; i < mappingInfo.length; i++) {
			FieldMappingInfo info = mappingInfo[i];
			
			// create field -> column mapping
			if (info.useExtension) {
				// field format is undefined. use Ext.
				if(extension==null)
					throw new SQLException(info.fieldName + " : Extension name is undefined.");
				
				// set Extension
				fieldMapper[i] = extension.getMapper(info.fieldName, columnValue);
				// An extension that returns null for a field is a setup error, not a skipped
				// field.
				if (fieldMapper[i] == null)
					throw new SQLException(info.fieldName + " : Cannot use Extension.");				
			}
			else if (info.isFileMetaField){
				// dummy mapper
				fieldMapper[i] = new DummyFieldMapper(info.fieldName);
			}
			else {
				// use normal mapper
				int index = getColumnIndex(info.dbColumn);
				// A dbColumn that names no result column aborts setup, for example mapping to
				// TITLE when the query selects only ID and BODY.
				if (index == -1)
					throw new SQLException(info.fieldName + " : Cannot map to column : " + info.dbColumn + ".");
				
				fieldMapper[i] = new DirectFieldMapper(info.fieldName, index);
			}
			
			// add field modifier
			if (info.removeTag) {
				fieldModifier[i] = new HtmlTagRemoveModifier();
				modifierCount++;
			}
			
			// check ID field is specified.
			if (info.isId) {
				// A second ID field fails at this point; the case of no ID field is checked only
				// after the loop.
				if (idFieldIndex != -1)
					throw new SQLException("ID(Primary key) field should be one and only.");
				idFieldIndex = i;
			}
			
			// check use file fileting field
			if (info.fileFiltering) {
				useFileFilter = true;
				filterCount++;
			}
			
		}

		// Packs the indexes of the fields that have modifiers, so modifyDocuments visits only
		// those; with modifiers on fields 1 and 3 of four, the array is {1, 3}.
		modifiers = new int[modifierCount];
		int mod = 0;
		for (int i = 0; i < mappingInfo.length; i++) {
			if (fieldModifier[i] != null)
				modifiers[mod++] = i;
		}
		
		if (idFieldIndex == -1)
			throw new SQLException("ID(Primary key) is not specified.");
		
		// The two arrays run in parallel: entry c holds a filtered field's index and its meta
		// field's index. The meta index is -1 when no meta name is given or no field name matches
		// it case-insensitively.
		if (useFileFilter) {
			// using file filter
			useFileFilterIndex = new int[filterCount];
			filterMetaIndex = new int[filterCount];
			int c = 0;
			for (int i = 0; i < mappingInfo.length; i++) {
				FieldMappingInfo info = mappingInfo[i];
				if (info.fileFiltering) {
					useFileFilterIndex[c] = i;
					// find meta field index
					String meta = info.filterMetaField;
					int index = -1;
					if (meta != null && meta.length() > 0) {
						for (int j = 0; j < fieldMapper.length; j++) {
							if (meta.equalsIgnoreCase(fieldMapper[j].fieldName)) {
								index = j;
								break;
							}
						}
					}
					// The filtered field and its meta field must be different slots of the
					// document.
					if (index == i)
						throw new SQLException("Attach file filtering field and meta field are same field : " + meta);
					filterMetaIndex[c] = index;
					c++;
				}
			}
			
			internalFilter = new InternalFileFilter(requestInfo.filterSetting);
			externalFilter = new ExternalFileFilter();
		}
	}

	/**
	 * Loads every column of the current row first, because the mappers read from columnValue
	 * rather than from the result set. Returns false at the end of the results and leaves fieldSet
	 * untouched.
	 */
	private boolean next(ResultSet result, String[] fieldSet)
		throws SQLException
	{
		if (!result.next())
			return false;

		for (int i = 0; i < sqlColumnSize; i++) {
			columnValue[i].set(result);
		}

		for (int i = 0; i < documentFieldSize; i++) {
			fieldSet[i] = fieldMapper[i].mapping(columnValue);
		}
		
		// A null ID aborts the whole collection. Removing the ID from updatedIdList marks it as
		// still present; an ID not in the set leaves the set unchanged.
		String id = fieldSet[idFieldIndex];
		if (id == null)
			throw new SQLException("Null ID value is not allowed.");

		// clear deleted list
		updatedIdList.remove(id);

		return true;
	}

	/**
	 * Fields whose value is null are left out entirely. Each written field is its open tag, a
	 * space, the value, a newline, then its close tag.
	 */
	private void writeDocument(DbWatcherFileWriter out, String[] fieldSet)
		throws IOException
	{
		out.write(OPEN_TAG);

		for (int i = 0; i < documentFieldSize; i++) {
			if (fieldSet[i] == null)
				continue;

			out.write(fieldMapper[i].openTag);
			out.write(' ');
			out.write(fieldSet[i]);
			out.write('\n');
			out.write(fieldMapper[i].closeTag);
		}

		out.write(CLOSE_TAG);
	}

	/**
	 * Writes one remaining ID per line in the set's iteration order and skips nulls; because it
	 * runs after all rows are read, only IDs the query never returned remain.
	 */
	private void writeDeletedList(Writer out)
		throws IOException
	{
		Iterator<String> iterator = updatedIdList.iterator();
		while (iterator.hasNext()) {
			String id = iterator.next();
			if (id == null)
				continue;

			out.write(id);
			out.write('\n');
		}
	}

	/**
	 * Does nothing unless some field uses file filtering. The internal filter runs before the
	 * external one, on the same list, and the external one works in
	 * collectionHomeDirectory/filter/watcherId. An IOException raises an alert and is swallowed,
	 * so the batch is still written with whatever values the filters left; InterruptedException
	 * propagates.
	 */
	private void filterDocuments(CollectRequestInfo info, String[][]fieldSet, int n) 
		throws IOException, InterruptedException {
		if (useFileFilter) {
			try {
				List<FileFilteringInfo> filteringInfo = makeFilterFileList(fieldSet, n);
				internalFilter.runFilter(filteringInfo, fieldSet);
				File workingDirectory = new File(new File(info.collectionHomeDirectory, "filter"), info.watcherId);
				externalFilter.runFilter(filteringInfo, fieldSet, workingDirectory);
			} catch (IOException e) {
				NxException ne = new NxException("DbWatcher", "[ERROR] attach file filtering", "Cannot process a document at attach file filtering.", e);
				Dispatcher.putMessageIfAvailable(AlertingReqMsg.create(ne));
			}
		}
	}

	/**
	 * checkSize runs only after the whole batch, so a batch is never split across files, though a
	 * file may end larger than the split size.
	 */
	private void writeDocuments(DbWatcherFileWriter out, String[][]fieldSet, int n) 
		throws IOException {
		for (int i=0; i<n; i++)
			writeDocument(out, fieldSet[i]);
		
		out.checkSize();
	}
	
	/**
	 * Splits each filtered field of each row into lines, and each line yields one entry with its
	 * row, field and meta indexes and the trimmed filename, or null for a blank line. For example,
	 * "a.doc\n\nb.pdf" gives a.doc, null and b.pdf. The field itself is set to "", and a null
	 * field adds no entry.
	 */
	private List<FileFilteringInfo> makeFilterFileList(String[][]fieldSet, int n) {
		int nAttach = useFileFilterIndex.length;
		List<FileFilteringInfo> filteringInfo = new ArrayList<FileFilteringInfo>();
		for (int i=0; i<nAttach; i++) {
			int index = useFileFilterIndex[i];
			int metaIndex = filterMetaIndex[i];
			for (int j=0; j<n; j++) {
				String content = fieldSet[j][index];
				if (fieldSet[j][index] != null)
					fieldSet[j][index] = "";
				if (metaIndex >=0)
					fieldSet[j][metaIndex] = (fieldSet[j][index]==null) ? null : "";
				while (content != null) {
					int pos = content.indexOf('\n');
					String filename = null;
					if (pos == -1) {
						content = content.trim();
						if (content.length()!=0) filename = content;
						content = null;						
					}
					else {
						String line = content.substring(0, pos).trim();
						content = content.substring(pos+1);
						if (line.length()!=0)
							filename = line;
					}
					filteringInfo.add(new FileFilteringInfo(j, index, metaIndex, filename));
				}
			}
		}
		return filteringInfo;
	}

	/**
	 * Inner class, so each instance is tied to a DbWatcher instance.
	 */
	public class DbWatcherResult {
		public final int inserted;
		public final int modified;
		public final int deleted;
		public DbWatcherResult(int inserted, int modified, int deleted) {
			this.inserted = inserted;
			this.modified = modified;
			this.deleted = deleted;
		}
	}
	
	/**
	 * Subclass hooks run in a fixed order: preCollect, then getUpdatedIdList before the query,
	 * then postCollect only after both output files have closed without error.
	 */
	public DbWatcherResult collect(CollectRequestInfo info)
		throws SQLException, IOException, InterruptedException, NxException
	{
		collectRequestInfo = info;
		id = info.watcherId;
		int inserted = 0;
		int modified = 0;
		int deleted = 0;

		// set data source
		setDataSource(info.dataSource);

		// pre collect process
		preCollect(info);
		
		// get 'updated id list' and set 'deleted count'
		updatedIdList = getUpdatedIdList(info);
		// Holds the initial size of the ID set for now; the real counts are derived from it after
		// all rows are read.
		deleted = updatedIdList.size();
		
		Connection con = null;
		Statement  stmt = null;
		ResultSet  r = null;
		DbWatcherExtension extension = null;

		DbWatcherFileWriter insertFile = null;
		Writer deletedFile = null;
		
		String fileEncoding = info.encoding;
		// The chosen encoding applies to both the insert files and the delete file.
		if (fileEncoding == null)
			fileEncoding = DEFAULT_ENCODING;
		
		try {
			// use extension class
			if (info.extensionClass != null && !info.extensionClass.equals("")) {
				try {
					Object obj = Class.forName(info.extensionClass).newInstance();
					if (!(obj instanceof DbWatcherExtension))
						throw new SQLException("Specified class is not instance of DbWatcherExtension : " + info.extensionClass);
					extension = (DbWatcherExtension)obj;
					extension.start(this);

				} catch (InstantiationException e) {
					throw new SQLException("Cannot Instantiate specified class : " + info.extensionClass +" "+ e.getMessage());
				} catch (IllegalAccessException e) {
					throw new SQLException("Illegal access  : " + info.extensionClass + " " + e.getMessage());
				} catch (ClassNotFoundException e) {
					throw new SQLException("Class not found : " + info.extensionClass + " " + e.getMessage());
				}
			}

			// run SQL
			con = createConnection();
			stmt = con.createStatement();
			
			// set fetch size
			if (info.fetchSize != 0) {
				stmt.setFetchSize(info.fetchSize);
				System.out.println("[" + info.watcherId + "] " + "Fetch size of RDBMS is specified to [" + info.fetchSize + "].");
			}

			r = stmt.executeQuery(info.mainSqlQuery);
	
			// RDBMS column -> SQL column
			setResultSetColumn(r.getMetaData());
			// Field -> Column mapping
			setFieldMapper(info, extension);
	
			// The batch buffer is reused, and its rows are overwritten after each flush.
			// bulkFactor must be at least 1, because the first call to next writes into
			// fieldSet[0].
			String[][] fieldSet = new String[info.bulkFactor][documentFieldSize];
			int bulkCount = 0;
			// Split size is 100 * 1024 * 1024 = 104857600 bytes.
			insertFile = new DbWatcherFileWriter(info.insertFilename, fileEncoding, 100 * 1024 * 1024);
			int updatedCount = 0;
	
			System.out.println("[" + info.watcherId + "] " + "Collection Documents starts...");
			// start time
			long startTime = System.currentTimeMillis();
			// Each full batch is filtered, then modified, then written, so modifiers see the
			// attachment fields already blanked.
			while (next(r, fieldSet[bulkCount])) {
				updatedCount++;
				bulkCount++;
				
				if (bulkCount >= info.bulkFactor) {
					filterDocuments(info, fieldSet, bulkCount);
					modifyDocuments(fieldSet, bulkCount);
					writeDocuments(insertFile, fieldSet, bulkCount);
					bulkCount = 0;
				}
				
				// For 25000 rows, the loop reports 10000 twice, and the final call after the loop
				// adds the remaining 25000 % 10000 = 5000.
				if ((updatedCount % UPDATE_RATE) == 0) {
					long currentTime = System.currentTimeMillis();
					
					try {
						IndexingStatus.getInstance(info.collectionID).addAndCheckCancel(2, UPDATE_RATE, System.currentTimeMillis());
					} catch (ContextException e) {
						// A cancel signal becomes an NxWarning only for full collection; the other
						// subclasses ignore it and keep collecting.
						if (getClass().getName().equals(FullCollectDbWatcher.class.getName()))
							throw new NxWarning(getClass().getName(), "[ALERT] collect", "An indexing job (collecting) is cancelled by the user.");
					}
					
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException("DbWatcher is interrupted.");
					}
					
					// For example, 125000 ms elapsed prints 2 mins and 5 secs.
					System.out.println("[" + info.watcherId + "] " 
							+ "[" + updatedCount + "] documents are collected. [" 
							
							+ ((currentTime - startTime) / (60 * 1000)) 
							+ "mins "
							+ (((currentTime - startTime) / 1000) % 60) 
							+ "secs elapsed]");
				}
				
			}

			// Flushes the last partial batch; when bulkCount is 0, nothing is written but
			// checkSize still runs.
			filterDocuments(info, fieldSet, bulkCount);
			modifyDocuments(fieldSet, bulkCount);
			writeDocuments(insertFile, fieldSet, bulkCount);
			bulkCount = 0;
			System.out.println("[" + info.watcherId + "] " + "[" + updatedCount + "] Documents are finally collected.");
						
			try {
				IndexingStatus.getInstance(info.collectionID).addAndCheckCancel(2, updatedCount % UPDATE_RATE, System.currentTimeMillis());
			} catch (ContextException e) {
				if (getClass().getName().equals(FullCollectDbWatcher.class.getName()))
					throw new NxWarning(getClass().getName(), "[ALERT] collect", "An indexing job (collecting) is cancelled by the user.");
			}			

			int deletedCount = updatedIdList.size();
			if (info.deleteFilename != null && !info.deleteFilename.equals("")) {
				deletedFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(info.deleteFilename), fileEncoding));
				writeDeletedList(deletedFile);
			}

			// Example: 5 IDs at the start, 100 rows read and 3 of those IDs seen leave 2, giving
			// modified 3, deleted 2 and inserted 97.
			modified = deleted - deletedCount;
			deleted = deletedCount;
			inserted = updatedCount - modified;
			
			System.out.println("[" + info.watcherId + "] " + updatedCount + " documents are collected. "
					+ deletedCount + " documents are deleted.");

			// Close the output files here so that errors while flushing them are reported.
			insertFile.close();
			// Setting the writer to null after closing it keeps the finally block from closing it
			// a second time.
			insertFile = null;
			if (deletedFile != null) {
				deletedFile.close();
				deletedFile = null;
			}

			// post collect process
			postCollect(info);
		} finally {
			// Nested finally blocks make each cleanup step run even when an earlier step throws.
			try {
				try {
					if(extension != null)
						extension.stop();
				} finally {
					try {
						ConnectionFactory.release(r, stmt, con);
					} finally {
						try {
							if(insertFile != null){
								insertFile.close();
							}
						} finally {
							if(deletedFile != null){
								deletedFile.close();
							}
						}
					}
				}
			} catch (IOException | SQLException e) {
				// failures while releasing resources are ignored
			}
		}

		return new DbWatcherResult(inserted, modified, deleted);
	}

	/**
	 * Replaces each modified field in the first bulkCount rows with the modifier's result; rows
	 * beyond bulkCount hold stale data and are skipped.
	 */
	private void modifyDocuments(String[][]fieldSet, int bulkCount) {
		for (int index : modifiers) {
			FieldModifier modifier = fieldModifier[index];
			for (int n=0; n<bulkCount; n++) {
				fieldSet[n][index] = modifier.modify(fieldSet[n][index]);
			}
		}
	}
	
	protected abstract void preCollect(CollectRequestInfo info)
		throws SQLException;
	/**
	 * The returned set is mutated by next and read again after the loop, so it must be modifiable.
	 */
	protected abstract Set<String> getUpdatedIdList(CollectRequestInfo info)
		throws SQLException;
	protected abstract void postCollect(CollectRequestInfo info)
		throws SQLException;

	/**
	 * Builds a new watcher on each call, so no per-run state is shared between calls. Types 2 and
	 * 4 both build AutoIncrementalDbWatcher, and any other value outside 1 to 4 throws before a
	 * connection is opened.
	 */
	public static DbWatcherResult executeDbWatcher(CollectRequestInfo info)
		throws SQLException, IOException, InterruptedException, NxException
	{
		DbWatcher watcher = null;

		switch (info.collectType) {
		case 1:
			watcher = new FullCollectDbWatcher();
			break;
		case 2:
			watcher = new AutoIncrementalDbWatcher();
			break;
		case 3:
			watcher = new ManualIncrementalDbWatcher();
			break;
		case 4:
			watcher = new AutoIncrementalDbWatcher();
			break;
		default:
			throw new SQLException("Unknown DBWatcher type  : " + info.collectType);
		}

		return watcher.collect(info);
	}
	
}
