/*
 * Reads an integer column. getInt returns 0 for SQL NULL, so wasNull is checked only when the
 * value is 0, and a nonzero value is never null.
 */
package m2.core.dbwatcher.dbcolumn;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DbIntColumnValue extends DbColumnValue {

	private int value;

	public DbIntColumnValue(String name, int index) {
		super(name, index);
	}

	public void set(final ResultSet rs) throws SQLException {
		value = rs.getInt(index);
		setNull(value==0 && rs.wasNull());
	}

	public String getString() {
		if(isNull()) return null;
		else return Integer.toString(value);
	}
}
