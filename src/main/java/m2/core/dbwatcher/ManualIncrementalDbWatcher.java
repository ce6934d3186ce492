package m2.core.dbwatcher;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import m2.core.dbwatcher.info.CollectRequestInfo;

/**
 * For each entry of updatedIdList, runs the first pre-collect query once, with the entry's
 * comma-separated values bound as its parameters, then the other pre-collect queries once each.
 */
public class ManualIncrementalDbWatcher extends AutoIncrementalDbWatcher {

    @Override
    protected void preCollect(CollectRequestInfo info) throws SQLException {
        // update id list 에 결과 집어 넣기
        if(info.preSqlQuery == null || info.preSqlQuery.size() < 1) {
            return;
        }
        
        String query = info.preSqlQuery.get(0);

        try {
            insertUpdateIdFromList(info.updatedIdList, query);
        } catch (IOException e) {
            throw new SQLException("An IOException occurred during insert update from list : " + e.getMessage());
        }
        // then the automatic incremental pre-queries the runner appended
        executeUpdateQueries(info.preSqlQuery.subList(1, info.preSqlQuery.size()));
    }

    private void insertUpdateIdFromList(String[] list, String query)
            throws SQLException, IOException {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = createConnection();
            pstmt = con.prepareStatement( query );
            int countPerRequest = 0;
            for (int j = 0; j < list.length; ++j) {
                String updateIdList = list[j];
                pstmt.clearParameters();
                int k = 1;
                int i = -1;
                // each comma-separated value binds to the next statement parameter
                while (updateIdList != null) {
                    // Example: "a, b,c" binds "a", "b" and "c" to parameters 1 to 3. A trailing
                    // comma adds no parameter, and an entry without any comma is bound untrimmed.
                    if ((i = updateIdList.indexOf(',')) == -1) {
                        pstmt.setString(k, updateIdList);
                        ++k;
                        updateIdList = null;
                    } else {
                        String str = updateIdList.substring(0, i).trim();
                        pstmt.setString(k, str);
                        ++k;
                        updateIdList = updateIdList.substring(i + 1).trim();
                        if (updateIdList.equals("")) {
                            updateIdList = null;
                        }
                    }
                }

                // Bindings are cleared for each entry, so a shorter entry leaves its later
                // parameters unset rather than keeping the previous entry's values.
                countPerRequest += pstmt.executeUpdate();
            }
        } finally {
            // The statement is closed first, then the connection is handed back through
            // releaseConnection.
            if (pstmt != null)
                pstmt.close();
            if (con != null)
                releaseConnection(con);
        }
    }
}
