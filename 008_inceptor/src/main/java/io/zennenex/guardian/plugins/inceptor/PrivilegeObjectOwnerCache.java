/*
 * Caches, for the whole process, whether a user with a given role list owns a Hive privilege
 * object, calling SQLAuthorizationUtils.isOwner on a miss. Entries are keyed by user, roles,
 * object type, database and object name, and the cache holds at most 10000 of them. An entry is
 * dropped 60 seconds after it is computed or 30 seconds after its last access, whichever comes
 * first. Failures from the ownership check are unwrapped, so callers see the original
 * authorization or runtime exception.
 */
package io.zennenex.guardian.plugins.inceptor;

import io.zennenex.guardian.com.google.common.cache.Cache;
import io.zennenex.guardian.com.google.common.cache.CacheBuilder;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzPluginException;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject;
import org.apache.hadoop.hive.ql.security.authorization.plugin.sqlstd.SQLAuthorizationUtils;

/**
 * PrivilegeObjectOwnerCache caches whether a user is the owner of a given privilege object.
 */
public class PrivilegeObjectOwnerCache {
  public static final PrivilegeObjectOwnerCache INSTANCE = new PrivilegeObjectOwnerCache();

  private final Cache<ObjectKey, Boolean> cache;

  /**
   * Private so that INSTANCE is the only cache; a change of owner may go unseen for up to 60
   * seconds.
   */
  private PrivilegeObjectOwnerCache() {
    cache = CacheBuilder.newBuilder()
        .maximumSize(10000)
        .expireAfterAccess(30, TimeUnit.SECONDS)
        .expireAfterWrite(60, TimeUnit.SECONDS)
        .build();

  }

  public boolean isOwner(final String username, final List<String> curRoles,
                         final HivePrivilegeObject hivePrivObject) throws HiveAuthzPluginException {
    try {
      return cache.get(new ObjectKey(
          username, curRoles, hivePrivObject.getType(), hivePrivObject.getDbname(), hivePrivObject
          .getObjectName()
      ), new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
          // Runs only on a miss; other threads asking for the same key wait for this one load.
          return SQLAuthorizationUtils.isOwner(username, curRoles, hivePrivObject);
        }
      });
    } catch (Exception e) {
      // The cache wraps loader failures, so the cause is rethrown. Authorization errors and
      // runtime exceptions are thrown as themselves, and anything else inside an
      // IllegalStateException.
      if (e.getCause() instanceof HiveAuthzPluginException) {
        throw (HiveAuthzPluginException) e.getCause();
      } else if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      } else {
        throw new IllegalStateException(e.getMessage(), e);
      }
    }
  }

  /**
   * Only these five values identify an entry; other details of the privilege object, such as its
   * columns, do not affect the key.
   */
  private static class ObjectKey {
    private String username;
    private List<String> curRoles;
    private HivePrivilegeObject.HivePrivilegeObjectType hivePrivilegeObjectType;
    private String dbName;
    private String objectName;

    public ObjectKey(String username, List<String> curRoles, HivePrivilegeObject
        .HivePrivilegeObjectType
        hivePrivilegeObjectType, String dbName, String objectName) {
      this.username = username;
      this.curRoles = curRoles;
      this.hivePrivilegeObjectType = hivePrivilegeObjectType;
      this.dbName = dbName;
      this.objectName = objectName;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      ObjectKey objectKey = (ObjectKey) o;
      // Role lists compare element by element in order, so ["a", "b"] and ["b", "a"] are cached as
      // separate entries.
      return Objects.equals(username, objectKey.username) &&
          Objects.equals(curRoles, objectKey.curRoles) &&
          Objects.equals(hivePrivilegeObjectType, objectKey.hivePrivilegeObjectType) &&
          Objects.equals(dbName, objectKey.dbName) &&
          Objects.equals(objectName, objectKey.objectName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(username, curRoles, hivePrivilegeObjectType, dbName, objectName);
    }
  }
}
