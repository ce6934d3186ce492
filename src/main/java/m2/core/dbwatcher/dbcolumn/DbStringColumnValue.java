/*
 * Reads a column with getString, keeping null as null and replacing each SYN control character
 * with a space, as the stream columns also do.
 */
package m2.core.dbwatcher.dbcolumn;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DbStringColumnValue extends DbColumnValue {

	private String value;

	public DbStringColumnValue(String name, int index) {
		super(name, index);
	}

	public void set(ResultSet rs) throws SQLException {
		value = rs.getString(index);
		setNull(value==null);
		if(value!=null) value = value.replace('\u0016', ' ');
	}

	public String getString() {
		if(isNull()) return null;
		else return value;
	}

}
