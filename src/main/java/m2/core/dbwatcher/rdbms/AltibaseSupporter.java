/*
 * Maps a java.sql.Types code to the column-value holder used to read that column, for the driver
 * class name that RdbmsSupporter.createRdbmsSupporter pairs with this class.
 */
package m2.core.dbwatcher.rdbms;

import java.sql.Types;

import m2.core.dbwatcher.dbcolumn.DbBytesColumnValue;
import m2.core.dbwatcher.dbcolumn.DbCharStreamColumnValue;
import m2.core.dbwatcher.dbcolumn.DbColumnValue;
import m2.core.dbwatcher.dbcolumn.DbDateColumnValue;
import m2.core.dbwatcher.dbcolumn.DbStringColumnValue;

public class AltibaseSupporter extends RdbmsSupporter
{

  public AltibaseSupporter(String rdbms)
  {
    super(rdbms);
  }

  /**
   * Binary types and BLOB become byte holders. Every numeric and character type, CLOB included,
   * becomes a character-stream holder, and date and time types become date holders. Any other
   * code, for example Types.OTHER, falls to a string holder.
   */
  public DbColumnValue getDbColumnValue(String colName, int collectionDbSeqId, int type)
  {
    switch (type)
    {
    case Types.BINARY:
    case Types.VARBINARY:
    case Types.LONGVARBINARY:
    case Types.BLOB:
      return new DbBytesColumnValue(colName, collectionDbSeqId);
    case Types.BIT:
    case Types.TINYINT:
    case Types.BIGINT:
    case Types.NULL:
    case Types.SMALLINT:
    case Types.INTEGER:
    case Types.REAL:
    case Types.FLOAT:
    case Types.DOUBLE:
    case Types.NUMERIC:
    case Types.DECIMAL:
    case Types.CHAR:
    case Types.VARCHAR:
    case Types.LONGVARCHAR:
    case Types.CLOB:
      return new DbCharStreamColumnValue(colName, collectionDbSeqId);
    case Types.DATE:
    case Types.TIME:
    case Types.TIMESTAMP:
      return new DbDateColumnValue(colName, collectionDbSeqId);
    default:
      return new DbStringColumnValue(colName, collectionDbSeqId);
    }
  }
}
