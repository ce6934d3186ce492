/*
 * Shared reading loop for stream-backed columns. Subclasses pass a Reader to read, which drains it
 * into a reusable char array, closes it and replaces SYN characters with spaces; getString then
 * returns the first size characters.
 */
package m2.core.dbwatcher.dbcolumn;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * read value from the column stream until see the EOF 
 */
abstract class DbStreamColumnValue extends DbColumnValue {

	/**
	 * Starts at 8192 chars and doubles whenever it fills, e.g. 8192 becomes 16384 once the 8192nd
	 * char arrives. It is kept between rows and never shrinks.
	 */
	private char[] value = new char[8 * 1024];  
	private int size = 0;

	protected DbStreamColumnValue(String name, int index) {
		super(name, index);
	}

	protected void clearValue() {
		size = 0;
	}

	protected void read(Reader reader) throws SQLException {
		// Resetting first means a null reader leaves no characters from the previous row.
		size = 0;
		if(reader==null) return;
		try{
			int offset = 0;
			while(true) {
				final int want = value.length-offset;
				final int n = reader.read(value, offset, want);
				if(n==-1) break;

				offset += n;
				size += n;

				if(size==value.length) {
					//enlarge the value array;
					char[] temp = new char[value.length * 2];
					System.arraycopy(value, 0, temp, 0, size);
					value = temp;
				}
			}

		} catch(IOException e) {
			throw new SQLException("DbStreamColumnValue, Cannot read from stream : "+e);

		} finally{
			if(reader!=null) try{reader.close();} catch (IOException ignore){}
		}

		// replace SYN control characters with spaces
		for(int i=0 ; i<size ; i++) {
			if(value[i] == '\u0016') value[i] = ' ';
		}
	}

	public String getString() {		
		if(isNull()) return null;
		else return new String(value, 0, size);
	}
}
