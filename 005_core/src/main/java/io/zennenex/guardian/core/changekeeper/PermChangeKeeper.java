/*
 * Turns permission grants, revocations and deletions into per-user cache change entries and queues
 * them with ChangeManager, keyed by the permission's component. Every public method except
 * invalidateSubTree first checks the cache-enabled flag captured when the singleton was built. The
 * put overloads resolve the affected users and permissions through RoleManager, GroupManager and
 * PermManager. Everything funnels into the addEntry overloads, which turn the users into a List
 * and build a UserPermCacheEntryVo. Lookup failures are logged and treated as empty results, so
 * the failed lookup queues nothing instead of raising an exception.
 */
package io.zennenex.guardian.core.changekeeper;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.GroupVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.RoleVo;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.model.internal.CacheStatus;
import io.zennenex.guardian.common.model.internal.SimplePermVo;
import io.zennenex.guardian.common.model.internal.UserPermCacheEntryVo;
import io.zennenex.guardian.core.manager.ChangeManager;
import io.zennenex.guardian.core.manager.GroupManager;
import io.zennenex.guardian.core.manager.PermManager;
import io.zennenex.guardian.core.manager.RoleManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class PermChangeKeeper {
  
  private static final Logger LOG = LoggerFactory.getLogger(PermChangeKeeper.class);

  /**
   * ChangeManager receives every entry. cacheEnabled is read once in the constructor and never
   * re-read, so later changes to the manager's setting do not reach this instance.
   */
  private ChangeManager changeManager;
  private long cacheStartTime;
  private boolean cacheEnabled;

  
  private PermChangeKeeper() {
    this.changeManager = ChangeManager.getInstance();
    this.cacheStartTime = changeManager.getStartTime();
    this.cacheEnabled = changeManager.isCacheEnabled();
  }
  
  /**
   * Created eagerly when the class loads, so ChangeManager.getInstance must already work at that
   * point.
   */
  private static PermChangeKeeper instance = new PermChangeKeeper();

  public static PermChangeKeeper getInstance() {
    return instance;
  }
  
  /**
   * Records a direct grant or revoke of one permission for one user. permVo may be null:
   * delete(UserVo) relies on this to produce an entry with no permission and a null component.
   */
  public void put(UserVo userVo, PermissionVo permVo, boolean granted) {
    if (!cacheEnabled) {
      LOG.info("Permission Cache of Guardian Service is not enabled. Skip cache update");
      return;
    }
    String username = userVo.getUserName();
    addEntry(username, permVo, granted ? CacheStatus.GRANTED : CacheStatus.REVOKED);
    LOG.info("Updated cache for user: {} and permission: {} with grant: {}", userVo.getUserName(),
        permVo, granted);
  }
  
  public void put(RoleVo roleVo, PermissionVo permVo, boolean granted) {
    if (!cacheEnabled) {
      LOG.info("Permission Cache of Guardian Service is not enabled. Skip cache update");
      return;
    }
    // get all authorized users for role X
    Set<String> users = findAffectedUsers(roleVo);
    // Nothing is queued, and nothing is logged, when no user is reached through the role.
    if (users != null && users.size() > 0) {
      addEntry(users, permVo, granted ? CacheStatus.GRANTED : CacheStatus.REVOKED);
      LOG.info("Updated cache for role: {} and permission: {} with grant: {}", roleVo.getRoleName(),
          permVo, granted);
    }
  }
  
  public void put(GroupVo groupVo, PermissionVo permVo, boolean granted) {
    if (!cacheEnabled) {
      LOG.info("Permission Cache of Guardian Service is not enabled. Skip cache update");
      return;
    }
    // get all authorized users for group X
    Set<String> users = findAffectedUsers(groupVo);
    if (users != null && users.size() > 0) {
      addEntry(users, permVo, granted ? CacheStatus.GRANTED : CacheStatus.REVOKED);
      LOG.info("Updated cache for group: {} and permission: {} with grant: {}", groupVo.getGroupName(),
          permVo, granted);
    }
  }
  
  /**
   * Role-to-role inheritance: the users come from the target role and the permissions come from
   * roleVo. Unlike the group-to-group case, every permission is queued, whether heritable or not.
   */
  public void put(RoleVo roleVo, RoleVo target, boolean granted) {
    if (!cacheEnabled) {
      LOG.info("Permission Cache of Guardian Service is not enabled. Skip cache update");
      return;
    }
    // get all authorized users for X (inherit)
    Set<String> users = findAffectedUsers(target);
    // get all permissions of role Y
    List<PermissionVo> permVos = findPermissions(roleVo);
    // The permission lookup has already run even when no user is affected, and the log line below
    // is written in both cases.
    if (users != null && users.size() > 0) {
      for (PermissionVo permVo : permVos) {
        addEntry(users, permVo, granted ? CacheStatus.GRANTED : CacheStatus.REVOKED);
      }
    }
    LOG.info("Updated cache for role: {} and target role: {} with grant: {}", roleVo.getRoleName(),
        target.getRoleName(), granted);
  }
  
  /**
   * Same shape as the role-to-role case, but the affected users are the target group's authorized
   * users.
   */
  public void put(RoleVo roleVo, GroupVo target, boolean granted) {
    if (!cacheEnabled) {
      LOG.info("Permission Cache of Guardian Service is not enabled. Skip cache update");
      return;
    }
    // get all authorized users for X (inherit)
    Set<String> users = findAffectedUsers(target);
    // get all permissions of role Y
    List<PermissionVo> permVos = findPermissions(roleVo);
    if (users != null && users.size() > 0) {
      for (PermissionVo permVo : permVos) {
        addEntry(users, permVo, granted ? CacheStatus.GRANTED : CacheStatus.REVOKED);
      }
    }
    LOG.info("Updated cache for role: {} and target group: {} with grant: {}",roleVo.getRoleName(), 
        target.getGroupName(), granted);
  }
  
  /**
   * The user is already known, so no user lookup is needed. Each inherited permission of the role
   * becomes one entry for that user; a role with three permissions queues three entries.
   */
  public void put(RoleVo roleVo, UserVo target, boolean granted) {
    if (!cacheEnabled) {
      LOG.info("Permission Cache of Guardian Service is not enabled. Skip cache update");
      return;
    }
    // get all permissions of Role Y
    List<PermissionVo> permVos = findPermissions(roleVo);
    for (PermissionVo permVo : permVos) {
      addEntry(target.getUserName(), permVo, granted ? CacheStatus.GRANTED : CacheStatus.REVOKED);
    }
    LOG.info("Update cache for role: {} and target user: {} with grant: {}", roleVo.getRoleName(), 
        target.getUserName(), granted);
  }
  
  /**
   * Handled like the role-to-user case, using the group's inherited permissions.
   */
  public void put(GroupVo groupVo, UserVo target, boolean granted) {
    if (!cacheEnabled) {
      LOG.info("Permission Cache of Guardian Service is not enabled. Skip cache update");
      return;
    }
    // get all permissions of Group X
    List<PermissionVo> permVos = findPermissions(groupVo);
    for (PermissionVo permVo : permVos) {
      addEntry(target.getUserName(), permVo, granted ? CacheStatus.GRANTED : CacheStatus.REVOKED);
    }
    LOG.info("Updated cache for group: {} and target user: {} with grant: {}", groupVo.getGroupName(), 
        target.getUserName(), granted);
  }
  
  /**
   * Group-to-group inheritance queues only heritable permissions, and looks them up only after
   * finding at least one affected user. Example: if groupVo has two heritable permissions and one
   * non-heritable one, two entries are queued, each listing every user of the target group.
   */
  public void put(GroupVo groupVo, GroupVo target, boolean granted) {
    if (!cacheEnabled) {
      LOG.info("Permission Cache of Guardian Service is not enabled. Skip cache update");
      return;
    }
    // get all authorized users for X (inherit)
    Set<String> users = findAffectedUsers(target);
    if (users != null && users.size() > 0) {
      // get all permissions of Group Y
      List<PermissionVo> permVos = findPermissions(groupVo);
      for (PermissionVo permVo : permVos) {
        if (permVo.isHeritable()) {
          addEntry(users, permVo, granted ? CacheStatus.GRANTED : CacheStatus.REVOKED);
        }
      }
      LOG.info("Updated cache for group: {} and target group: {} with grant: {}", groupVo.getGroupName(), 
          target.getGroupName(), granted);
    }
  }
  
  
  /**
   * Delegates to put with a null permission and revoked status. The cache-enabled check happens
   * inside put, but this log line is written either way.
   */
  public void delete(UserVo userVo) {
    put(userVo, null, false);
    LOG.info("Updated cache for delete user: {}", userVo.getUserName());
  }
  
  /**
   * Marks each affected permission INVALID for the given users, one entry per permission. A null
   * or empty input on either side queues nothing.
   */
  public void disable(List<PermissionVo> affectedPerms, Set<String> affectedUsers) {
    if (!cacheEnabled) {
      LOG.info("Permission Cache of Guardian Service is not enabled. Skip cache update");
      return;
    }
    if (affectedUsers != null && affectedUsers.size() > 0 && affectedPerms != null && affectedPerms.size() > 0) {
      for (PermissionVo permVo : affectedPerms) {
        addEntry(affectedUsers, permVo, CacheStatus.INVALID);
      }
    }
    LOG.info("Disable cache for permissions: {} and target users: {}", affectedPerms, affectedUsers);
  }
  
  
  /**
   * Queues a REVOKED entry with an empty user list, so the entry carries only the permission's
   * component, datasource and action.
   */
  public void delete(PermissionVo permVo) {
    if (!cacheEnabled) {
      LOG.info("Permission Cache of Guardian Service is not enabled. Skip cache update");
      return;
    }
    addEntry(Collections.EMPTY_LIST, permVo, CacheStatus.REVOKED);
    LOG.info("Updated cache for delete permission {}", permVo);
  }
  
  /**
   * Builds a PermissionVo from the component and datasource list, with its third constructor
   * argument null, and queues an INVALID_SUBTREE entry with no users. Unlike the other writers, it
   * queues without looking at the cache-enabled flag.
   */
  public void invalidateSubTree(String component, List<String> dataSource) {
    addEntry(Collections.<String>emptyList(), new PermissionVo(component, dataSource, null), CacheStatus.INVALID_SUBTREE);
  }
  
  
  
  
  /**
   * Collects the users who hold the role directly plus every user assigned to a group that holds
   * it; repeated names collapse because they go into a Set. The managers are called with a null
   * first argument. On GuardianException any partial result is dropped and an empty set is
   * returned.
   */
  private Set<String> findAffectedUsers(RoleVo roleVo) {
    String roleName = roleVo.getRoleName();
    try {
      RoleManager roleManager = RoleManager.getInstance();
      GroupManager groupManager = GroupManager.getInstance();
      Set<String> users = roleManager.getAuthorizedUsers(null, roleName);
      Set<String> roleGroups = roleManager.getAuthorizedGroups(null, roleName);
      for (String group : roleGroups) {
        users.addAll(groupManager.getAssignedUsers(null, group));
      } 
      return users; 
    } catch (GuardianException e) {
      LOG.error("Find affected users failed",  e);
      return new HashSet<String>();
    }
  }
  
  
  /**
   * Returns only the group's authorized users, with no further nested lookup.
   */
  private Set<String> findAffectedUsers(GroupVo groupVo) {
    try {
      GroupManager groupManager = GroupManager.getInstance();
      Set<String> users = groupManager.getAuthorizedUsers(null, groupVo.getGroupName());
      return users; 
    } catch (GuardianException e) {
      LOG.error("Find affected users failed",  e);
      return new HashSet<String>();
    }
  }
  
  /**
   * Returns the role's inherited permissions as PermManager computes them, or an empty list on
   * failure so the callers' loops do nothing.
   */
  private List<PermissionVo> findPermissions(RoleVo roleVo) {
    try {
      PermManager permManager = PermManager.getInstance();
      List<PermissionVo> permissionVos = permManager.inheritedPermission(null, roleVo);
      return permissionVos; 
    } catch (GuardianException e) {
      LOG.error("Find permissions of role failed",  e);
      return new ArrayList<PermissionVo>();
    }
  }
  
  /**
   * Group counterpart of the role lookup, with the same empty-list fallback.
   */
  private List<PermissionVo> findPermissions(GroupVo groupVo) {
    try {
      PermManager permManager = PermManager.getInstance();
      List<PermissionVo> permissionVos = permManager.inheritedPermission(null, groupVo);
      return permissionVos; 
    } catch (GuardianException e) {
      LOG.error("Find permissions of role failed",  e);
      return new ArrayList<PermissionVo>();
    }
  }  
  
  
  /**
   * Wraps one user name in a fixed-size one-element list; for example, u1 becomes [u1].
   */
  private void addEntry(String user, PermissionVo permVo, CacheStatus status) {
    addEntry(Arrays.asList(new String[] {user}), permVo, status);
  }
  
  /**
   * Copies the set into an ArrayList because entries take a List; the set's iteration order
   * decides the list order.
   */
  private void addEntry(Set<String> users, PermissionVo permVo, CacheStatus status) {
    addEntry(new ArrayList<String>(users), permVo, status);
  }
  
  /**
   * All entries are built here. With no permission, the entry has a null SimplePermVo and is
   * queued under a null component. Otherwise the SimplePermVo keeps only the datasource and
   * action, and the component is passed as addChange's first argument.
   */
  private void addEntry(List<String> users, PermissionVo permVo, CacheStatus status) {
    if (permVo == null) {
      UserPermCacheEntryVo entry =
          new UserPermCacheEntryVo(users, null, status);
      changeManager.addChange(null, entry);
    } else {
      String component = permVo.getComponent();
      SimplePermVo simpleVo = new SimplePermVo(permVo.getDataSource(), permVo.getAction());
      UserPermCacheEntryVo entry =
          new UserPermCacheEntryVo(users, simpleVo, status);
      changeManager.addChange(component, entry);
    }
  }

}
