/*
 * Reads a column as raw bytes and decodes them into a String with the chosen encoding, or MS949
 * when null is passed.
 */
package m2.core.dbwatcher.dbcolumn;

import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbBytesColumnValue extends DbColumnValue {

	final private static String DEFAULT_ENCODING = "MS949";

	private String value;
	final private String encoding;

	public DbBytesColumnValue(String name, int index) {
		this(name, index, null);
	}

	public DbBytesColumnValue(String name, int index, String encoding) {
		super(name, index);
		if(encoding == null) this.encoding = DEFAULT_ENCODING;
		else this.encoding = encoding;
	}

	public void set(ResultSet rs) throws SQLException {
		byte[] bytes = rs.getBytes(index);
		setNull(bytes==null);
		// On SQL NULL the previous value is left in place, but getString still returns null
		// because it checks isNull first.
		if(bytes!=null){
			try{
				value = new String(bytes, encoding);
			} catch(UnsupportedEncodingException e) {
				throw new SQLException("DbBytesColumnValue, Unsupported encoding : "+encoding);
			}
		}
	}

	public String getString() {
		if(isNull()) return null;
		else return value;
	}
}
