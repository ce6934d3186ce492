/*
 * Reads a column through getCharacterStream into the shared character buffer. A null reader marks
 * the column null, and read then leaves zero characters.
 */
package m2.core.dbwatcher.dbcolumn;

import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbCharStreamColumnValue extends DbStreamColumnValue {

	public DbCharStreamColumnValue(String name, int index) {
		super(name, index);
	}

	public void set(ResultSet rs) throws SQLException {
		Reader reader = rs.getCharacterStream(index);
		setNull(reader==null);
		read(reader);
	}
}
