/*
 * Wraps another mapper: it asks that mapper for the row's value and returns a copy with HTML tags
 * stripped by the tag remover.
 */
package m2.core.dbwatcher.mapper;

import java.sql.SQLException;

import m2.core.dbwatcher.HtmlTagRemover;
import m2.core.dbwatcher.dbcolumn.DbColumnValue;

public class HtmlTagRemoveMapper extends FieldMapper {

    private final FieldMapper baseMapper;
    private final HtmlTagRemover remover;
    // buffer reused across calls
    private final StringBuilder buffer;

    public HtmlTagRemoveMapper(String fieldName, FieldMapper baseMapper) {
	super(fieldName);
	this.baseMapper = baseMapper;
	this.remover = new HtmlTagRemover();
	this.buffer = new StringBuilder();
    }

    @Override
    public String mapping(DbColumnValue[] columns) throws SQLException {
	String baseValue = this.baseMapper.mapping(columns);
	// A null from the base mapper is passed on as null, and the buffer is left untouched.
	if (baseValue == null) {
	    return null;
	}
	// clear buffer;
	this.buffer.setLength(0);
	this.remover.removeTag(this.buffer, baseValue);

	// The text is copied into a new String because the per-instance buffer is cleared on the next
	// call, so calls on one mapper must not overlap.
	char[] chars = new char[this.buffer.length()];
	this.buffer.getChars(0, this.buffer.length(), chars, 0);

	return new String(chars);
    }
}
