/*
 * Default type-to-holder mapping, which RdbmsSupporter.createRdbmsSupporter returns for any driver
 * class name it does not match.
 */
package m2.core.dbwatcher.rdbms;

import java.sql.Types;

import m2.core.dbwatcher.dbcolumn.DbBinaryStreamColumnValue;
import m2.core.dbwatcher.dbcolumn.DbCharStreamColumnValue;
import m2.core.dbwatcher.dbcolumn.DbColumnValue;
import m2.core.dbwatcher.dbcolumn.DbDateColumnValue;
import m2.core.dbwatcher.dbcolumn.DbIntColumnValue;
import m2.core.dbwatcher.dbcolumn.DbStringColumnValue;

public class GeneralSupporter extends RdbmsSupporter
{

  public GeneralSupporter(String rdbms)
  {
    super(rdbms);
  }

  /**
   * Small integer types, BIT included, get an int holder. BIGINT goes to the string holder
   * together with the floating, decimal and short character types, the national ones included.
   */
  public DbColumnValue getDbColumnValue(String name, int seq, int type)
  {
    switch (type)
    {
    case Types.INTEGER:
    case Types.TINYINT:
    case Types.SMALLINT:
    case Types.BIT:
      return new DbIntColumnValue(name, seq);
    case Types.BIGINT:
    case Types.NULL:
    case Types.REAL:
    case Types.FLOAT:
    case Types.DOUBLE:
    case Types.NUMERIC:
    case Types.DECIMAL:
    case Types.CHAR:
    case Types.VARCHAR:
    case Types.NCHAR:
    case Types.NVARCHAR:
      return new DbStringColumnValue(name, seq);
    case Types.LONGVARCHAR:
    // Reuses the MsSqlSupporter code, so long national text reached through a generic driver is
    // streamed the same way as CLOB.
    case MsSqlSupporter.LONGNVARCHAR: // MSSQL NTEXT
    case Types.CLOB:
    case Types.NCLOB:
      return new DbCharStreamColumnValue(name, seq);
    case Types.DATE:
    case Types.TIME:
    case Types.TIMESTAMP:
      return new DbDateColumnValue(name, seq);
    // BINARY, BLOB and any unlisted code fall through to the binary-stream holder.
    default: 
      return new DbBinaryStreamColumnValue(name, seq);
    }
  }
}
