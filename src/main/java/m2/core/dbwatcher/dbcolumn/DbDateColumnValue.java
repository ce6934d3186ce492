/*
 * Holds a timestamp column and renders it as a 14-digit string running from year to second with no
 * separators, or null on SQL NULL.
 */
package m2.core.dbwatcher.dbcolumn;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DbDateColumnValue extends DbColumnValue {

	private Timestamp value;
	private final DateFormat format;

	public DbDateColumnValue(String name, int index) {
		super(name, index);
		// Each instance creates its own formatter once and reuses it on every getString call.
		format = new SimpleDateFormat("yyyyMMddHHmmss"); 
	}

	public void set(final ResultSet rs) throws SQLException {
		value = rs.getTimestamp(index);
		setNull(value==null);
	}

	public String getString() {
		if(isNull()) return null;
		else return format.format(value);
	}
}
