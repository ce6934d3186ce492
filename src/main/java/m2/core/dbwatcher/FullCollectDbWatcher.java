/*
 * Full-collection DbWatcher variant: it runs the configured pre and post update SQL around
 * collection and reports a new, empty set of updated IDs on every call.
 */
package m2.core.dbwatcher;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import m2.core.dbwatcher.info.CollectRequestInfo;

public class FullCollectDbWatcher extends DbWatcher {

	@Override
	protected void preCollect(CollectRequestInfo info) throws SQLException {
		this.executeUpdateQueries(info.preSqlQuery);
	}

	@Override
	protected Set<String> getUpdatedIdList(CollectRequestInfo info) throws SQLException {
		return new HashSet<String>();
	}

	@Override
	protected void postCollect(CollectRequestInfo info) throws SQLException {
		this.executeUpdateQueries(info.postSqlQuery);
	}
}
