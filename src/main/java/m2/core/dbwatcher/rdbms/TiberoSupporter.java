/*
 * Type-to-holder mapping for the driver class name that RdbmsSupporter.createRdbmsSupporter pairs
 * with this class.
 */
package m2.core.dbwatcher.rdbms;

import java.sql.Types;

import m2.core.dbwatcher.dbcolumn.DbBlobColumnValue;
import m2.core.dbwatcher.dbcolumn.DbBytesColumnValue;
import m2.core.dbwatcher.dbcolumn.DbColumnValue;
import m2.core.dbwatcher.dbcolumn.DbDateColumnValue;
import m2.core.dbwatcher.dbcolumn.DbStringColumnValue;

public class TiberoSupporter extends RdbmsSupporter
{

  public TiberoSupporter(String rdbms)
  {
    super(rdbms);
  }

  /**
   * Like AltibaseSupporter, this sends BINARY, VARBINARY and LONGVARBINARY to the byte holder, but
   * BLOB gets its own blob holder. All numeric and character types, LONGVARCHAR and CLOB included,
   * map to strings, and so does any unlisted code, so the string holder is both the main case and
   * the default. Dates map to date holders.
   */
  public DbColumnValue getDbColumnValue(String colName, int collectionDbSeqId, int type)
  {
    switch (type)
    {
    case Types.BINARY:
    case Types.VARBINARY:
    case Types.LONGVARBINARY:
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
      return new DbStringColumnValue(colName, collectionDbSeqId);
    case Types.BLOB:
      return new DbBlobColumnValue(colName, collectionDbSeqId);
    case Types.DATE:
    case Types.TIME:
    case Types.TIMESTAMP:
      return new DbDateColumnValue(colName, collectionDbSeqId);
    default:
      return new DbStringColumnValue(colName, collectionDbSeqId);
    }
  }
}
