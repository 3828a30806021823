/*
 * Turns Hive privilege objects and named resources into string-list data source paths, and
 * rebuilds a privilege object from such a path. Every typed helper calls the six-argument convert.
 * That method writes the type name, then each non-empty namespace, database, table, column and
 * row, lowercasing all but the namespace. A "*" database returns the global path, and a "*" table
 * stops the path at database level. convertFromDataSource reads a path back only down to database
 * and table, and takes the type from the path's length.
 */
package io.zennenex.guardian.plugins.inceptor;

import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.plugins.common.utils.PermUtil;
import io.zennenex.inceptor.scheduler.PrivilegedEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject;

public class InceptorPermUtil extends PermUtil {
  public static List<String> convert(HivePrivilegeObject obj) {
    // An object without a type is treated as a global privilege.
    if (obj.getType() == null) {
      return global();
    } else {
      HivePrivilegeObject.HivePrivilegeObjectType objType = obj.getType();
      // Column objects are checked at table level: the column name is not passed on, so a column
      // maps to the same path as its table.
      if (objType == HivePrivilegeObject.HivePrivilegeObjectType.COLUMN) {
        objType = HivePrivilegeObject.HivePrivilegeObjectType.TABLE_OR_VIEW;
      }
      return convert(objType, null, obj.getDbname(), obj.getObjectName(), null, null);
    }
  }

  public static List<String> convertDbLink(String dbLinkName) {
    return convert(HivePrivilegeObject.HivePrivilegeObjectType.DBLINK, null, dbLinkName, null, null, null);
  }
  public static List<String> convertTable(String dbName, String tableName) {
    return convert(HivePrivilegeObject.HivePrivilegeObjectType.TABLE_OR_VIEW, null, dbName, tableName, null, null);
  }

  public static List<String> convertColumn(String dbName, String tableName, String colName) {
    return convert(HivePrivilegeObject.HivePrivilegeObjectType.TABLE_OR_VIEW, null, dbName, tableName, colName, null);
  }

  public static List<String> convertDatabase(String dbName) {
    // Database paths use the TABLE_OR_VIEW prefix, the same one convert writes for the DATABASE
    // type, so "Sales" becomes ["TABLE_OR_VIEW", "sales"].
    return convert(HivePrivilegeObject.HivePrivilegeObjectType.TABLE_OR_VIEW, null, dbName, null, null, null);
  }

  public static List<String> convertApplication(String appName) {
    return convert(HivePrivilegeObject.HivePrivilegeObjectType.APPLICATION, null, appName, null, null, null);
  }

  public static List<String> convertStreamjob(String appName, String streamjobName) {
    return convert(HivePrivilegeObject.HivePrivilegeObjectType.APPLICATION, null, appName, streamjobName, null, null);
  }

  public static List<String> convertFunctionDatabase(String dbName) {
    return convert(HivePrivilegeObject.HivePrivilegeObjectType.FUNCTION, null, dbName, null,  null, null);
  }

  public static List<String> convertFunction(String dbName, String functionName) {
    return convert(HivePrivilegeObject.HivePrivilegeObjectType.FUNCTION, null, dbName, functionName,  null, null);
  }

  public static HivePrivilegeObject convertFromDataSource(List<String> dataSource) throws GuardianClientException {
    HivePrivilegeObject.HivePrivilegeObjectType type = null;
    String dbname = null;
    String objName = null;
    // A leading "GLOBAL" entry gives a global object whatever follows it.
    if (dataSource != null && dataSource.size() > 0 && dataSource.get(0).equals("GLOBAL")) {
      return new HivePrivilegeObject(HivePrivilegeObject.HivePrivilegeObjectType.GLOBAL, null, null);
    } else {
      if (dataSource != null && dataSource.size() > 0) {
        int index = 0;
        // The type comes from the path length rather than the first entry when more entries exist.
        // One entry keeps its own name, two give DATABASE, and three or more give TABLE_OR_VIEW,
        // ignoring anything past the third. For example, ["TABLE_OR_VIEW", "sales", "orders"]
        // gives TABLE_OR_VIEW, sales, orders. An unknown first name makes Enum.valueOf throw
        // IllegalArgumentException.
        type = Enum.valueOf(HivePrivilegeObject.HivePrivilegeObjectType.class, dataSource.get(index));
        index++;
        if (index < dataSource.size()) {
          dbname = dataSource.get(index);
          type = Enum.valueOf(HivePrivilegeObject.HivePrivilegeObjectType.class, "DATABASE");
          index++;
        }
        if (index < dataSource.size()) {
          objName = dataSource.get(index);
          type = Enum.valueOf(HivePrivilegeObject.HivePrivilegeObjectType.class, "TABLE_OR_VIEW");
        }
      }
      // A null or empty list gives an object whose type, database and name are all null.
      return new HivePrivilegeObject(type, dbname, objName);
    }
  }

  /***
   * Because the component has its own transformed dataSource,
   * here to do a public transformation method.
   */
  public static List<String> convert(HivePrivilegeObject.HivePrivilegeObjectType type, String namespace,
                                     String database, String tableName, String column, String row) {
    // This is checked before the type is added, so a "*" database returns the global path whatever
    // type was asked for.
    if ("*".equals(database)) {
      return global();
    }
    List<String> dataSource = new ArrayList<>();
    if (type != null) {
      // DATABASE and STREAMJOB fold into their parent prefixes, so database and stream job paths
      // share a tree with tables and applications. A null type leaves out the prefix.
      switch (type) {
        case DATABASE:
          dataSource.add("TABLE_OR_VIEW");
          break;
        case STREAMJOB:
          dataSource.add("APPLICATION");
          break;
        default:
          dataSource.add(type.name());
          break;
      }
    }
    if (!StringUtils.isEmpty(namespace)) {
      dataSource.add(namespace);
    }
    // Trace: (TABLE_OR_VIEW, null, "Sales", "Orders", "Id", null) gives ["TABLE_OR_VIEW", "sales",
    // "orders", "id"].
    if (!StringUtils.isEmpty(database)) {
      dataSource.add(database.toLowerCase());
    }
    if (!StringUtils.isEmpty(tableName)) {
      // Add database level priv
      if ("*".equals(tableName)) {
        // Returning here also drops any column or row.
        return dataSource;
      } else {
        dataSource.add(tableName.toLowerCase());
      }
    }
    if (!StringUtils.isEmpty(column)) {
      dataSource.add(column.toLowerCase());
    }
    if (!StringUtils.isEmpty(row)) {
      dataSource.add(row.toLowerCase());
    }
    return dataSource;
  }

  /**
   * The path is the entity's type name followed by each dot-separated part of its name, so
   * "root.etl" adds "root" and "etl", with case kept.
   */
  public static List<String> convert(PrivilegedEntity privilegedEntity) {
    List<String> dataSource = new ArrayList<>();
    dataSource.add(privilegedEntity.getType().name());
    String queueName = privilegedEntity.getName();
    dataSource.addAll(Arrays.asList(queueName.split("\\.")));
    return dataSource;
  }
}
