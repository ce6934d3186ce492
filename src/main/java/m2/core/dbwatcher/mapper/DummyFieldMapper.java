/*
 * Mapper that ignores the row and always yields an empty string, so its field carries no content.
 */
package m2.core.dbwatcher.mapper;

import java.sql.SQLException;

import m2.core.dbwatcher.dbcolumn.DbColumnValue;

/**
 * DUMMY FIELD-MAPPER
 */
public class DummyFieldMapper extends FieldMapper {

    public DummyFieldMapper(String fieldName) {
	super(fieldName);
    }

    @Override
    public String mapping(DbColumnValue[] columns) throws SQLException {
	return "";
    }

}
