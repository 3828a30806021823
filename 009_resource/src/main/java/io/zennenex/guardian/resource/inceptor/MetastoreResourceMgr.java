/*
 * Lists the owners of metastore objects by querying metastore tables over JDBC: databases, the
 * tables and views within one database, database links, and graphs. Each result is one page of
 * entries plus the total match count. getResourceOwners picks a query pair from the datasource
 * path. Each pair runs a count query and then a paged row query on the same connection, and
 * PagingUtil combines them. Connections come from a cache keyed by the session's user id, and a
 * failed query invalidates that user's entry so the next call opens a new connection.
 */
package io.zennenex.guardian.resource.inceptor;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.query.SearchResult;
import io.zennenex.guardian.common.model.query.params.ResourceOwnerFilterParams;
import io.zennenex.guardian.persistence.util.PagingUtil;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceOwnerEntry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.directory.fortress.core.model.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetastoreResourceMgr {

  private static final Logger LOG = LoggerFactory.getLogger(MetastoreResourceMgr.class);

  /**
   * First element of a datasource path, and also the first element written into each returned
   * entry's datasource.
   */
  private static final String TABLE_OR_VIEW = "TABLE_OR_VIEW";
  private static final String DBLINK = "DBLINK";
  private static final String GRAPH = "GRAPH";
  /**
   * Table type value in TBLS that marks a view; it is compared without regard to case.
   */
  private static final String VIRTUAL_VIEW = "VIRTUAL_VIEW";

  /**
   * Keys looked up in the configs map given to the constructor; their values supply the driver
   * class, URL and credentials.
   */
  private static final String METASTORE_JDBC_DRIVER = "javax.jdo.option.ConnectionDriverName";
  private static final String METASTORE_JDBC_CONN_URL = "javax.jdo.option.ConnectionURL";
  private static final String METASTORE_JDBC_CONN_USER = "javax.jdo.option.ConnectionUserName";
  private static final String METASTORE_JDBC_CONN_PASSWORD = "javax.jdo.option.ConnectionPassword";

  /**
   * The cache holds at most 30 connections, one per user id; entries dropped beyond that are
   * closed by the removal listener.
   */
  private static final long CONN_CACHE_SIZE = 30;
  /**
   * A connection not read for 10 minutes expires, and the removal listener then closes it.
   */
  private static final long CON_CACHE_TIMEOUT = 10; // in minutes

  private final String serviceName;
  private String connectURL;
  private String connectUser;
  private String connectPassword;
  /**
   * Maps a session user id to an open connection. Every connection uses the same configured URL,
   * user and password, so the key only keeps callers apart.
   */
  private Cache<String, Connection> connCache;

  public MetastoreResourceMgr(String serviceName, Map<String, String> configs) {
    // load jdbc driver
    try {
      // A driver class that cannot be loaded is only logged, and construction carries on.
      Class.forName(configs.get(METASTORE_JDBC_DRIVER));
    } catch (ClassNotFoundException e) {
      LOG.error("Cannot load metastore jdbc driver", e);
    }

    this.serviceName = serviceName;

    // Closes a connection whenever the cache drops it, whether by size eviction, access expiry or
    // explicit invalidation. A failure to close is logged and does not propagate.
    RemovalListener<String, Connection> removalListener = new RemovalListener<String, Connection>() {
      public void onRemoval(RemovalNotification<String, Connection> notification) {
        try {
          Connection connection = notification.getValue();
          if (connection != null) {
            connection.close();
          }
        } catch (SQLException e) {
          LOG.warn("Cannot close metastore connection for user {}", notification.getKey());
          LOG.debug(e.getMessage(), e);
        }
      }
    };

    this.connectURL = configs.get(METASTORE_JDBC_CONN_URL);
    this.connectUser = configs.get(METASTORE_JDBC_CONN_USER);
    this.connectPassword = configs.get(METASTORE_JDBC_CONN_PASSWORD);
    this.connCache = CacheBuilder.newBuilder()
            .maximumSize(CONN_CACHE_SIZE)
            .expireAfterAccess(CON_CACHE_TIMEOUT, TimeUnit.MINUTES)
            .removalListener(removalListener)
            .build();
  }

  /**
   * [TABLE_OR_VIEW] lists database owners and [TABLE_OR_VIEW, db] lists table and view owners in
   * db. [DBLINK] lists link owners and [GRAPH] lists graph owners. Any other shape, such as
   * [TABLE_OR_VIEW, db, t] or [DBLINK, x], falls through to error 56041 with the path in its
   * message. The path must hold at least one element, because the first one is read before any
   * size check.
   */
  SearchResult<ResourceOwnerEntry> getResourceOwners(
          Session session, ResourceOwnerFilterParams params) throws GuardianException {
    String username = session.getUser().getUserId();

    List<String> datasource = params.getDatasource();
    switch (datasource.get(0)) {
      case TABLE_OR_VIEW:
        if (datasource.size() == 1) {
          return getDbOwners(username, params);
        } else {
          if (datasource.size() == 2) {
            return getTableOwners(username, params);
          }
        }
        break;
      case DBLINK:
        if (datasource.size() == 1) {
          return getDBLinkOwners(username, params);
        }
        break;
      case GRAPH:
        if (datasource.size() == 1) {
          return getGraphOwners(username, params);
        }
        break;
      default:
        break;
    }

    throw new GuardianException(56041, datasource.toString());
  }

  /**
   * Runs the count and the page query on the same cached connection. It wraps the results with the
   * requested page size and page number.
   */
  private SearchResult<ResourceOwnerEntry> getDbOwners(String username, ResourceOwnerFilterParams params)
      throws GuardianException {
    Connection connection = getConnection(username);
    try {
      int recordCount = getDbOwnersCount(connection, params.getSearchValue());
      List<ResourceOwnerEntry> body = getDbOwnersBody(connection, params);
      return PagingUtil.newInstance(body, recordCount,
          params.getPageSize(), params.getPageNumber());
    } catch (SQLException e) {
      LOG.error("Cannot lookup database owners with user {} using connection on service {}, clear it",
          username, serviceName);
      // Drops the connection after any SQL failure; the removal listener closes it, and the next
      // call for this user opens a fresh one.
      connCache.invalidate(username);
      throw new GuardianException(56040, e, e.getMessage());
    }
  }

  /**
   * Same flow as getDbOwners, limited to the database named by the second datasource element.
   */
  private SearchResult<ResourceOwnerEntry> getTableOwners(String username, ResourceOwnerFilterParams params)
      throws GuardianException {
    Connection connection = getConnection(username);
    try {
      int recordCount = getTableOwnersCount(connection, params);
      List<ResourceOwnerEntry> body = getTableOwnersBody(connection, params);
      return PagingUtil.newInstance(body, recordCount,
          params.getPageSize(), params.getPageNumber());
    } catch (SQLException e) {
      LOG.error("Cannot lookup table owners with user {} using connection on service {}, clear it",
          username, serviceName);
      connCache.invalidate(username);
      throw new GuardianException(56040, e);
    }
  }

  /**
   * Same flow as getDbOwners, over the DBLINKS table.
   */
  private SearchResult<ResourceOwnerEntry> getDBLinkOwners(String username, ResourceOwnerFilterParams params)
      throws GuardianException {
    Connection connection = getConnection(username);
    try {
      int recordCount = getDbLinkOwnersCount(connection, params);
      List<ResourceOwnerEntry> body = getDbLinkOwnersBody(connection, params);
      return PagingUtil.newInstance(body, recordCount,
          params.getPageSize(), params.getPageNumber());
    } catch (SQLException e) {
      LOG.error("Cannot lookup database link owners with user {} using connection on service {}, clear it",
              username, serviceName);
      connCache.invalidate(username);
      throw new GuardianException(56040, e);
    }
  }


  /**
   * Same flow as getDbOwners, over databases that qualify as graphs.
   */
  private SearchResult<ResourceOwnerEntry> getGraphOwners(String username, ResourceOwnerFilterParams params)
      throws GuardianException {
    Connection connection = getConnection(username);
    try {
      int recordCount = getGraphOwnerCount(connection, params);
      List<ResourceOwnerEntry> body = getGraphOwnersBody(connection, params);
      return PagingUtil.newInstance(body, recordCount,
          params.getPageSize(), params.getPageNumber());
    } catch (SQLException e) {
      LOG.error("Cannot lookup graph owners with user {} using connection on service {}, clear it",
          username, serviceName);
      connCache.invalidate(username);
      throw new GuardianException(56040, e);
    }
  }

  private List<ResourceOwnerEntry> getDbOwnersBody(Connection connection, ResourceOwnerFilterParams params)
      throws SQLException {
    List<ResourceOwnerEntry> databaseOwners = new ArrayList<>();
    // Page numbers start at 1: page 3 with a size of 20 gives offset 40, so rows 41 to 60 come
    // back. The LIMIT clause takes the offset first and the row count second.
    int startOffset = (params.getPageNumber() - 1) * params.getPageSize();
    String sql = "select `NAME`, OWNER_NAME, OWNER_TYPE from DBS where `NAME` like ? " +
        "limit ?, ?";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      // Prefix match: a search value of sales becomes sales%, so any % or _ in the caller's value
      // also acts as a wildcard.
      statement.setString(1, params.getSearchValue() + "%");
      statement.setInt(2, startOffset);
      statement.setInt(3, params.getPageSize());
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          String databaseName = rs.getString(1);
          String ownerName = rs.getString(2);
          String ownerType = rs.getString(3);
          // Each database becomes an entry with datasource [TABLE_OR_VIEW, name], the path shape
          // getResourceOwners takes to list that database's tables. OWNER_TYPE must match a
          // PrincipalType constant name exactly, since valueOf matches by name.
          databaseOwners.add(new ResourceOwnerEntry.Builder()
              .datasource(Arrays.asList(TABLE_OR_VIEW, databaseName))
              .resourceType(ResourceEntry.Type.DATABASE)
              .ownerType(PrincipalType.valueOf(ownerType))
              .ownerName(ownerName).build());
        }
      }
    }
    return databaseOwners;
  }

  private List<ResourceOwnerEntry> getTableOwnersBody(Connection connection, ResourceOwnerFilterParams params)
      throws SQLException {
    List<ResourceOwnerEntry> tableOwners = new ArrayList<>();
    int startOffset = (params.getPageNumber() - 1) * params.getPageSize();
    // Filters on the exact database name and a table-name prefix. The count query uses the same
    // filters, so the total covers the same rows being paged.
    String sql = "select TBL_NAME, TBL_TYPE, `OWNER` from TBLS join DBS on " +
        "TBLS.DB_ID = DBS.DB_ID where `NAME` = ? and TBL_NAME like ? " +
        "limit ?, ?";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, params.getDatasource().get(1));
      statement.setString(2, params.getSearchValue() + "%");
      statement.setInt(3, startOffset);
      statement.setInt(4, params.getPageSize());
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          String tableName = rs.getString(1);
          String tableType = rs.getString(2);
          String ownerName = rs.getString(3);
          // Only the OWNER column is read for tables, so every entry gets PrincipalType.USER. A
          // TBL_TYPE equal to VIRTUAL_VIEW in any case gives VIEW, and every other value gives
          // TABLE. The entry path is [TABLE_OR_VIEW, db, table].
          tableOwners.add(new ResourceOwnerEntry.Builder()
              .datasource(Arrays.asList(TABLE_OR_VIEW, params.getDatasource().get(1), tableName))
              .resourceType(VIRTUAL_VIEW.equalsIgnoreCase(tableType) ? ResourceEntry.Type.VIEW : ResourceEntry.Type.TABLE)
              .ownerType(PrincipalType.USER)
              .ownerName(ownerName).build());
        }
      }
    }
    return tableOwners;
  }

  private List<ResourceOwnerEntry> getDbLinkOwnersBody(Connection connection, ResourceOwnerFilterParams params)
          throws SQLException {
    List<ResourceOwnerEntry> dbLinkOwners = new ArrayList<>();
    int startOffset = (params.getPageNumber() - 1) * params.getPageSize();
    // Uses the same prefix and paging rules as the database query, with DBLINK_NAME as the matched
    // column.
    String sql = "select DBLINK_NAME, OWNER_NAME, OWNER_TYPE from DBLINKS where DBLINK_NAME like ? " +
            "limit ?, ?";

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, params.getSearchValue() + "%");
      statement.setInt(2, startOffset);
      statement.setInt(3, params.getPageSize());
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          String dbLinkName = rs.getString(1);
          String ownerName = rs.getString(2);
          String ownerType = rs.getString(3);
          dbLinkOwners.add(new ResourceOwnerEntry.Builder()
                  .datasource(Arrays.asList(DBLINK, dbLinkName))
                  .resourceType(ResourceEntry.Type.DBLINK)
                  .ownerType(PrincipalType.valueOf(ownerType))
                  .ownerName(ownerName).build());
        }
      }
    }

    return dbLinkOwners;
  }

  private List<ResourceOwnerEntry> getGraphOwnersBody(Connection connection, ResourceOwnerFilterParams params)
      throws SQLException {
    List<ResourceOwnerEntry> graphOwners = new ArrayList<>();
    int startOffset = (params.getPageNumber() - 1) * params.getPageSize();
    // A graph is a database holding a table named graph whose storage_handler parameter equals the
    // handler class given here. The database name is reported as the graph name, and the owner
    // comes from DBS.
    String sql = "SELECT `NAME`, OWNER_NAME, OWNER_TYPE " +
            "FROM DBS JOIN TBLS ON DBS.DB_ID = TBLS.DB_ID JOIN TABLE_PARAMS ON TBLS.TBL_ID = TABLE_PARAMS.TBL_ID " +
            "WHERE TBL_NAME = 'graph' AND PARAM_KEY = 'storage_handler' AND PARAM_VALUE = 'io.zennenex.stellardbdrive.StellardbStorageHandler' " +
            "AND `NAME` LIKE ? limit ?, ?";

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, params.getSearchValue() + "%");
      statement.setInt(2, startOffset);
      statement.setInt(3, params.getPageSize());
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          String graphName = rs.getString(1);
          String ownerName = rs.getString(2);
          String ownerType = rs.getString(3);
          graphOwners.add(new ResourceOwnerEntry.Builder()
              .datasource(Arrays.asList(GRAPH, graphName))
              .resourceType(ResourceEntry.Type.GRAPH)
              .ownerType(PrincipalType.valueOf(ownerType))
              .ownerName(ownerName).build());
        }
      }
    }

    return graphOwners;
  }

  /**
   * Applies the same prefix filter as the page query but has no LIMIT. The count stays 0 if no row
   * comes back.
   */
  private int getDbOwnersCount(Connection connection, String searchValue) throws SQLException {
    int recordCount = 0;
    String sql = "select count(*) from DBS where `NAME` like ?";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, searchValue + "%");
      try (ResultSet rs = statement.executeQuery()) {
        if (rs.next()) {
          recordCount = rs.getInt(1);
        }
      }
    }
    return recordCount;
  }

  /**
   * Uses the same database and table-prefix filters as getTableOwnersBody, without paging.
   */
  private int getTableOwnersCount(Connection connection, ResourceOwnerFilterParams params)
      throws SQLException {
    int recordCount = 0;
    String sql = "select count(*) from TBLS join DBS on TBLS.DB_ID = DBS.DB_ID " +
        "where `NAME` = ? and TBL_NAME like ?";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, params.getDatasource().get(1));
      statement.setString(2, params.getSearchValue() + "%");
      try (ResultSet rs = statement.executeQuery()) {
        if (rs.next()) {
          recordCount = rs.getInt(1);
        }
      }
    }
    return recordCount;
  }

  /**
   * Counts with the same prefix filter as getDbLinkOwnersBody.
   */
  private int getDbLinkOwnersCount(Connection connection, ResourceOwnerFilterParams params) throws SQLException {
    int recordCount = 0;
    String sql = "select count(*) from DBLINKS where DBLINK_NAME like ?";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, params.getSearchValue() + "%");
      try (ResultSet rs = statement.executeQuery()) {
        if (rs.next()) {
          recordCount = rs.getInt(1);
        }
      }
    }
    return recordCount;
  }

  /**
   * Its join and filters must stay identical to getGraphOwnersBody so that the total matches the
   * pages.
   */
  private int getGraphOwnerCount(Connection connection, ResourceOwnerFilterParams params)
      throws SQLException {
    int recordCount = 0;
    String sql = "SELECT count(*) " +
            "FROM DBS JOIN TBLS ON DBS.DB_ID = TBLS.DB_ID JOIN TABLE_PARAMS ON TBLS.TBL_ID = TABLE_PARAMS.TBL_ID " +
            "WHERE TBL_NAME = 'graph' AND PARAM_KEY = 'storage_handler' AND PARAM_VALUE = 'io.zennenex.stellardbdrive.StellardbStorageHandler' " +
            "AND `NAME` LIKE ?";

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, params.getSearchValue() + "%");
      try (ResultSet rs = statement.executeQuery()) {
        if (rs.next()) {
          recordCount = rs.getInt(1);
        }
      }
    }

    return recordCount;
  }

  /**
   * Returns the user's cached connection, or opens one with the configured credentials on a miss.
   * Reading through getIfPresent counts as an access, so an active user's connection keeps getting
   * its expiry pushed back. If opening fails, nothing is cached and error 56042 is thrown.
   */
  private Connection getConnection(String username) throws GuardianException {
    Connection con = connCache.getIfPresent(username);
    if (con == null) {
      LOG.info("Cache miss: create a new connection for {}", username);
      try {
        // A new connection goes into the cache unless another request cached one first, in which
        // case the new one is closed here. A cached connection is closed only by the removal
        // listener.
        con = DriverManager.getConnection(connectURL, connectUser, connectPassword);
        Connection existing = connCache.asMap().putIfAbsent(username, con);
        if (existing != null) {
          con.close();
          con = existing;
        }
      } catch (SQLException e) {
        LOG.error("Error getting metastore connection for user {}", username);
        throw new GuardianException(56042, e);
      }
    }
    return con;
  }

}
