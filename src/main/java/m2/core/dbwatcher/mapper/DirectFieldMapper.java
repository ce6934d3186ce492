/*
 * Fills a document field straight from one column of the row, returning that column's string value
 * as is.
 */
package m2.core.dbwatcher.mapper;

import m2.core.dbwatcher.dbcolumn.DbColumnValue;

/**
 * DEFAULT FIELD-MAPPER
 */
public class DirectFieldMapper extends FieldMapper {

    int index;

    public DirectFieldMapper(String fieldName, int index) {
	super(fieldName);
	this.index = index;
    }

    @Override
    public String mapping(DbColumnValue[] columns) {
	// index must be a valid position in columns.
	return columns[this.index].getString();
    }

}
