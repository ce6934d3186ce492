/*
 * Base for per-database mappings from JDBC type codes to column-value holders, with a static
 * factory that picks the subclass from a JDBC driver class name.
 */
package m2.core.dbwatcher.rdbms;

import m2.core.dbwatcher.dbcolumn.DbColumnValue;

public abstract class RdbmsSupporter
{
  protected final String rdbms;

  protected RdbmsSupporter(String rdbms)
  {
    this.rdbms = rdbms;
  }

  public abstract DbColumnValue getDbColumnValue(String colName, int collectionDbSeqId,
      int type);
  
  /**
   * Compares the name case-insensitively against four driver class names and returns
   * GeneralSupporter for anything else. A null name throws NullPointerException.
   */
  public static RdbmsSupporter createRdbmsSupporter(String rdbms)
  {
    if (rdbms.equalsIgnoreCase("com.inet.tds.TdsDriver"))
      return new MsSqlSupporter(rdbms);
    if(rdbms.equalsIgnoreCase("com.tmax.tibero.jdbc.TbDriver"))
      return new TiberoSupporter(rdbms);
    if(rdbms.equalsIgnoreCase("cubrid.jdbc.driver.CUBRIDDriver"))
      return new CubridSupporter(rdbms);
    if(rdbms.equalsIgnoreCase("Altibase.jdbc.driver.AltibaseDriver"))
      return new AltibaseSupporter(rdbms);
    return new GeneralSupporter(rdbms);
  }
}
