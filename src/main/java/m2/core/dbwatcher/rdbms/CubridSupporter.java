/*
 * Chooses the column-value holder for a JDBC type code for the driver class name that
 * RdbmsSupporter.createRdbmsSupporter matches to this class.
 */
package m2.core.dbwatcher.rdbms;

import java.sql.Types;

import m2.core.dbwatcher.dbcolumn.DbBinaryStreamColumnValue;
import m2.core.dbwatcher.dbcolumn.DbCharStreamColumnValue;
import m2.core.dbwatcher.dbcolumn.DbColumnValue;
import m2.core.dbwatcher.dbcolumn.DbDateColumnValue;
import m2.core.dbwatcher.dbcolumn.DbStringColumnValue;

public class CubridSupporter extends RdbmsSupporter
{
  public CubridSupporter(String rdbms)
  {
    super(rdbms);
  }

  /**
   * Numbers and short character types are read as strings, LONGVARCHAR and CLOB as character
   * streams, and date and time types as dates. Unlisted codes go to the binary-stream holder, so
   * BINARY, VARBINARY and BLOB columns are read as binary streams.
   */
  public DbColumnValue getDbColumnValue(String colName, int collectionDbSeqId, int type)
  {
    switch (type)
    {
    case Types.NUMERIC:
    case Types.DECIMAL:
    case Types.CHAR:
    case Types.VARCHAR:
    case Types.BIGINT:
    case Types.NULL:
    case Types.BIT:
    case Types.TINYINT:
    case Types.SMALLINT:
    case Types.INTEGER:
    case Types.REAL:
    case Types.FLOAT:
    case Types.DOUBLE:
      return new DbStringColumnValue(colName, collectionDbSeqId);
    case Types.LONGVARCHAR:
    case Types.CLOB:
      return new DbCharStreamColumnValue(colName, collectionDbSeqId);
    case Types.DATE:
    case Types.TIME:
    case Types.TIMESTAMP:
      return new DbDateColumnValue(colName, collectionDbSeqId);
    default:
      return new DbBinaryStreamColumnValue(colName, collectionDbSeqId);
    }
  }
}
