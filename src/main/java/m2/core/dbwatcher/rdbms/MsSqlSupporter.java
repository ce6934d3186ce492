/*
 * Type-to-holder mapping for the driver class name that RdbmsSupporter.createRdbmsSupporter pairs
 * with this class. GeneralSupporter also reads its public type constants.
 */
package m2.core.dbwatcher.rdbms;

import java.sql.Types;

import m2.core.dbwatcher.dbcolumn.DbBinaryStreamColumnValue;
import m2.core.dbwatcher.dbcolumn.DbColumnValue;
import m2.core.dbwatcher.dbcolumn.DbDateColumnValue;
import m2.core.dbwatcher.dbcolumn.DbIntColumnValue;
import m2.core.dbwatcher.dbcolumn.DbStringColumnValue;

public class MsSqlSupporter extends RdbmsSupporter
{
  /**
   * Local codes for the national character types, matched by the switch below and by
   * GeneralSupporter. They must equal what the driver reports, or those columns drop to the binary
   * default.
   */
  public static final int NCHAR = -15;
  public static final int NVARCHAR = -9;
  public static final int NCLOB = 2011;
  public static final int LONGNVARCHAR = -16;

  public MsSqlSupporter(String rdbms)
  {
    super(rdbms);
  }

  /**
   * No type goes to a character stream here: long text, CLOB and NCLOB all return string holders,
   * in three case groups that give the same result. The integer types up to INTEGER and BIT get
   * int holders, dates get date holders, and anything else gets a binary stream.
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
    case NCHAR: 
    case NVARCHAR:
      return new DbStringColumnValue(name, seq);
    case LONGNVARCHAR:
    case Types.LONGVARCHAR:
      return new DbStringColumnValue(name, seq);
    case Types.CLOB:
    case NCLOB:
      return new DbStringColumnValue(name, seq);
    case Types.DATE:
    case Types.TIME:
    case Types.TIMESTAMP:
      return new DbDateColumnValue(name, seq);
    default: 
      return new DbBinaryStreamColumnValue(name, seq);
    }
  }
}
