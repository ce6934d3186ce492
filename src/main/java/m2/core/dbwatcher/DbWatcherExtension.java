package m2.core.dbwatcher;

import java.sql.SQLException;

import m2.core.dbwatcher.dbcolumn.DbColumnValue;
import m2.core.dbwatcher.mapper.FieldMapper;

/**
 * DbWatcherExtension
 */

public interface DbWatcherExtension {
	/**
	 * called before collection from table.
	 * @param watcher.
	 */
	public void start(DbWatcher watcher)
		throws SQLException;

	/**
	 * called at the end of collection from table.
	 */
	public void stop()
		throws SQLException;

	/**
	 * get field mapper.
	 * called while initializing collection from table.
	 *
	 * @param fieldName the name of field which need set field mapper.
	 * @param columnValue Information on the SQLColumn constituting the DB.
	 * @return field mapper for specified filed. return null if no mapper is defined.
	 */
	public FieldMapper getMapper(String fieldName, DbColumnValue[] columnValue)
		throws SQLException;
}
