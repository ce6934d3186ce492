/*
 * Base of the column readers. Each one holds an upper-cased column name and its ResultSet index;
 * set fills the value and the null flag, and getString renders the value as text.
 */
package m2.core.dbwatcher.dbcolumn;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class DbColumnValue {

	final protected String name;
	final protected int index;

	private boolean isNull;

	protected DbColumnValue(String name, int index) {
		// A null name throws NullPointerException here.
		this.name = name.toUpperCase();
		this.index = index;
	}

	public String getName(){
		return name;
	}

	public abstract void set(final ResultSet rs) throws SQLException;

	public abstract String getString();

	public final boolean isNull() {
		return isNull;
	}

	public final void setNull(boolean isNull) {
		this.isNull = isNull;
	}
}
