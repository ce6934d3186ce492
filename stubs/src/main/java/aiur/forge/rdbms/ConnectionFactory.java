/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): JDBC clean-up.
 */
package aiur.forge.rdbms;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ConnectionFactory {

	/** Closes the result set, then the statement, then the connection; nulls are skipped. */
	public static void release(ResultSet rs, Statement stmt, Connection con) throws SQLException {
		try {
			if (rs != null)
				rs.close();
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} finally {
				if (con != null)
					con.close();
			}
		}
	}
}
