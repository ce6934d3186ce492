/*
 * Watches a database incrementally. Before a collect it runs the request's pre-collect update
 * queries, then reads the changed document IDs from the first column of the update-ID query, and
 * after the collect it runs the post-collect update queries. Connections are taken from the base
 * watcher and handed back to it.
 */
package m2.core.dbwatcher;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import m2.core.dbwatcher.info.CollectRequestInfo;

/**
 * 수집 전후 쿼리를 실행하고, 업데이트 ID 쿼리로 변경된 문서 ID 목록을 조회한다.
 */
public class AutoIncrementalDbWatcher extends DbWatcher {

	@Override
	protected void preCollect(CollectRequestInfo info) throws SQLException {
		executeUpdateQueries(info.preSqlQuery);
	}


	@Override
	protected Set<String> getUpdatedIdList(CollectRequestInfo info)  throws SQLException {
		// A HashSet drops repeated IDs, so the printed count is of distinct IDs.
		Set<String> updatedIdList = new HashSet<String>();

		Connection con = null;
		Statement stmt = null;
		ResultSet r = null;
		try {
			con = createConnection();
			stmt = con.createStatement();
			r = stmt.executeQuery(info.getUpdatedIdQuery);
			while (r.next()) {
				String id = r.getString(1);
				updatedIdList.add(id);
			}		
			System.out.println( "[" + info.watcherId + "] " + updatedIdList.size() + " documents are updated.");
		} finally {
			// Closes in the reverse order of opening and returns the connection through
			// releaseConnection; a null marks a step that never ran.
			if (r != null) r.close();
			if (stmt != null) stmt.close();
			if (con != null) releaseConnection(con);
		}
		return updatedIdList;
	}


	@Override
	protected void postCollect(CollectRequestInfo info) throws SQLException {
		executeUpdateQueries(info.postSqlQuery);
	}


}
