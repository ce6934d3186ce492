/*
 * Reads a BLOB column and decodes its binary stream as text in the configured encoding, or MS949
 * when none is given. Decoding goes through the shared reading loop of DbStreamColumnValue.
 */
package m2.core.dbwatcher.dbcolumn;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbBlobColumnValue extends DbStreamColumnValue {

	final private static String DEFAULT_ENCODING = "MS949";

	final private String encoding;

	public DbBlobColumnValue(String name, int index, String encoding) {
		super(name, index);
		if(encoding == null) this.encoding = DEFAULT_ENCODING;
		else this.encoding = encoding;
	}

	public DbBlobColumnValue(String name, int index) {
		this(name, index, null);
	}

	public void set(ResultSet rs) throws SQLException {
		final Blob blob = rs.getBlob(index);
		setNull(blob==null);
		if(blob==null) clearValue();
		else {
			InputStream stream = blob.getBinaryStream();
			// A Blob whose getBinaryStream returns null leaves the column marked non-null with
			// zero characters, so getString yields an empty string, not null.
			if(stream==null) clearValue();
			else{
				try{
					final InputStreamReader reader = new InputStreamReader(stream, encoding);
					read(reader);
				} catch(UnsupportedEncodingException e) {
					// An encoding the JVM does not support is reported as SQLException, the only
					// checked exception that set declares.
					throw new SQLException("DbBlobColumnValue, Unsupported encoding : "+encoding);
				} finally{
					if(stream!=null) try{stream.close();}catch(IOException ignore){}
				}
			}
		}
	}
}
