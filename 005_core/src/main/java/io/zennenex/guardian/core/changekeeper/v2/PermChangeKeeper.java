/*
 * Turns permission, membership and deletion events into per-user cache change records and queues
 * them with the change manager. Each public entry point first checks cacheEnabled and returns with
 * only an info log when it is off. Role and group changes are expanded to individual users. A role
 * reaches its members directly. A group reaches the users of every descendant group, found
 * breadth-first through GroupGroupCache, with each group's users read from the group DAO. Every
 * queued permission change passes through addEntry, which builds a UserPermChange and files it
 * under the resource's service name. GuardianException from lookups is caught and logged inside
 * each method, so callers never receive it.
 */
package io.zennenex.guardian.core.changekeeper.v2;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.common.model.internal.CacheStatus;
import io.zennenex.guardian.common.model.internal.v2.UserPermChange;
import io.zennenex.guardian.common.model.v2.GroupRoleVo;
import io.zennenex.guardian.common.model.v2.GroupVo;
import io.zennenex.guardian.common.model.v2.PermGrantOptionVo;
import io.zennenex.guardian.common.model.v2.PermVo;
import io.zennenex.guardian.common.model.v2.PrincGroupVo;
import io.zennenex.guardian.common.model.v2.PrincPermVo;
import io.zennenex.guardian.common.model.v2.ResourceVo;
import io.zennenex.guardian.common.model.v2.RoleVo;
import io.zennenex.guardian.common.model.v2.UserRoleVo;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.core.manager.v2.ChangeManager;
import io.zennenex.guardian.persistence.cache.GroupGroupCache;
import io.zennenex.guardian.persistence.dao.iface.IGroupDao;
import io.zennenex.guardian.persistence.dao.iface.IPermDao;
import io.zennenex.guardian.persistence.dao.iface.IRoleDao;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Guardian core service keeper for permission changes
 */
@Component("permChangeKeeperV2")
public class PermChangeKeeper {
    private static final Logger LOG = LoggerFactory.getLogger(PermChangeKeeper.class);

    private ChangeManager changeManager;
    private IGroupDao groupDao;
    private IRoleDao roleDao;
    private IPermDao permDao;

    private long cacheStartTime;
    /**
     * Copied from changeManager.isCacheEnabled() once in the constructor, so afterwards it changes
     * only through setCacheEnabled and not through the manager.
     */
    private boolean cacheEnabled;

    /**
     * Process-wide singleton that supplies the root, parent and child group relations used to
     * expand group changes.
     */
    private GroupGroupCache groupGroupCache = GroupGroupCache.getInstance();

    /**
     * @param changeManagerV2 change manager
     * @param groupDao        group dao
     * @param roleDao         role dao
     * @param permDao         permission dao
     * @throws GuardianException
     */
    public PermChangeKeeper(ChangeManager changeManagerV2,
                            IGroupDao groupDao, IRoleDao roleDao,
                            IPermDao permDao) throws GuardianException {
        this.changeManager = changeManagerV2;
        this.groupDao = groupDao;
        this.roleDao = roleDao;
        this.permDao = permDao;
        // The constructor dereferences changeManager, so a null change manager fails construction
        // with a NullPointerException.
        this.cacheStartTime = changeManager.getStartTime();
        this.cacheEnabled = changeManager.isCacheEnabled();
    }

    /**
     * Update permission cache for the given {@link PrincPermVo} pair
     *
     * @param princPermVo permission
     * @param granted     add permission ? true : false
     */
    public void put(PrincPermVo princPermVo, boolean granted) {
        if (!cacheEnabled) {
            LOG.info("Permission cache of Guardian Service is not enabled. Skip cache update");
            return;
        }
        try {
            String principal = princPermVo.getPrinc().getPrincipal();
            PrincipalType principalType = princPermVo.getPrinc().getPrincipalType();
            // The status is chosen once and applied to every user the change expands to, so one
            // call never mixes GRANTED and REVOKED entries.
            CacheStatus status = granted ? CacheStatus.GRANTED : CacheStatus.REVOKED;
            switch (principalType) {
                case USER:
                    // A user principal produces exactly one change entry, for that user alone.
                    this.addEntry(principal, princPermVo.getPermVo(), princPermVo.isGrantOption(), status);
                    LOG.info("Updated cache for user: {} and permission: {} with grant: {}",
                            principal, princPermVo, granted);
                    break;
                case GROUP:
                    // A group grant reaches the users of the group and of all its descendants,
                    // because putGroupSubTree walks the child groups.
                    this.putGroupSubTree(principal, princPermVo, status);
                    LOG.info("Updated cache for group: {} and permission: {} with grant: {}",
                            principal, princPermVo, granted);
                    break;
                case ROLE:
                    RoleVo roleVo = roleDao.getRole(principal);
                    // For an unknown role nothing is queued and nothing is logged, because the
                    // break skips the success log.
                    if (roleVo == null) {
                        break;
                    }
                    List<String> roleUsers = roleVo.getUsers();
                    if (roleUsers != null && !roleUsers.isEmpty()) {
                        this.addEntry(roleUsers, princPermVo.getPermVo(),
                                princPermVo.isGrantOption(), status);
                    }
                    List<String> roleGroups = roleVo.getGroups();
                    if (roleGroups != null) {
                        // getRootGroups reduces the role's groups before expansion, and each
                        // returned group is then expanded with its whole subtree.
                        List<String> rootGroups = groupGroupCache.getRootGroups(roleGroups);
                        for (String groupName : rootGroups) {
                            this.putGroupSubTree(groupName, princPermVo, status);
                        }
                    }
                    LOG.info("Updated cache for role: {} and permission: {} with grant: {}",
                            principal, princPermVo, granted);
                    break;
                default:
                    break;
            }
        } catch (GuardianException e) {
            LOG.error("Failed to update cache for [{}] with grant [{}]", princPermVo, granted);
            LOG.error("Caused by: ", e);
        }
    }


    /**
     * Update permission cache for the username2role {@link UserRoleVo} changes
     *
     * @param userRoleVo user-role relation
     * @param granted    add user-role relation ? true : false
     */
    public void put(UserRoleVo userRoleVo, boolean granted) {
        if (!cacheEnabled) {
            LOG.info("Permission cache of Guardian Service is not enabled. Skip cache update");
            return;
        }
        try {
            // A user joining or leaving a role receives one entry per permission the role holds,
            // each carrying that permission's own grant option.
            List<PrincPermVo> rolePerms = permDao
                    .getPrincPerms(PrincipalVo.role(userRoleVo.getRoleName()), true);
            // If the lookup returns null, nothing is queued, but the success line below is still
            // logged.
            if (rolePerms != null) {
                rolePerms.forEach(rolePerm -> this.addEntry(userRoleVo.getUsername(),
                        rolePerm.getPermVo(), rolePerm.isGrantOption(),
                        granted ? CacheStatus.GRANTED : CacheStatus.REVOKED));
            }
            LOG.info("Update cache for {} with grant: {}", userRoleVo, granted);
        } catch (GuardianException e) {
            LOG.error("Failed to update cache for [{}] with grant [{}]", userRoleVo, granted);
            LOG.error("Caused by: ", e);
        }
    }

    /**
     * Update permission cache for the group2role {@link GroupRoleVo} changes
     *
     * @param groupRoleVo group-role relation
     * @param granted     add group-role relation ? true : false
     */
    public void put(GroupRoleVo groupRoleVo, boolean granted) {
        if (!cacheEnabled) {
            LOG.info("Permission cache of Guardian Service is not enabled. Skip cache update");
            return;
        }
        try {
            List<PrincPermVo> rolePerms = permDao
                    .getPrincPerms(PrincipalVo.role(groupRoleVo.getRoleName()), true);
            // The role's permissions are pushed down the group's subtree; a null or empty
            // permission list makes putGroupSubTree return without queuing anything.
            this.putGroupSubTree(groupRoleVo.getGroupName(), rolePerms,
                    granted ? CacheStatus.GRANTED : CacheStatus.REVOKED);
            LOG.info("Update cache for {} with grant: {}", groupRoleVo, granted);
        } catch (GuardianException e) {
            LOG.error("Failed to update cache for [{}] with grant [{}]", groupRoleVo, granted);
            LOG.error("Caused by: ", e);
        }
    }

    /**
     * Update permission cache for the hybrid2group {@link PrincGroupVo} changes
     *
     * @param princGroupVo hybrid-group relation
     * @param granted      add hybrid-group relation ? true : false
     */
    public void put(PrincGroupVo princGroupVo, boolean granted) {
        if (!cacheEnabled) {
            LOG.info("Permission cache of Guardian Service is not enabled. Skip cache update");
            return;
        }
        try {
            PrincipalType principalType = princGroupVo.getPrinc().getPrincipalType();
            String principal = princGroupVo.getPrinc().getPrincipal();
            String groupName = princGroupVo.getGroupVo().getGroupName();

            List<String> groupNames;
            List<PermGrantOptionVo> groupPerms;
            switch (principalType) {
                case USER:
                    // getParentGroups is called with the group being joined, and the permissions
                    // of all the returned groups are fetched in one call. Each of those
                    // permissions is then queued for the single user.
                    groupNames = groupGroupCache.getParentGroups(groupName);
                    groupPerms = permDao.getPrincPerms(groupNames, true);
                    groupPerms.forEach(groupPerm -> this.addEntry(principal, groupPerm.getPermVo(),
                            groupPerm.isGrantOption(), granted ? CacheStatus.GRANTED : CacheStatus.REVOKED));
                    LOG.info("Update cache for {} with grant: {}", princGroupVo, granted);
                    break;
                case GROUP:
                    groupNames = groupGroupCache.getParentGroups(groupName);
                    groupPerms = permDao.getPrincPerms(groupNames, true);
                    // A group joining another group passes the parent chain's permissions to its
                    // own users and to the users of every group below it.
                    this.putGroupSubTree(principal, groupPerms,
                            granted ? CacheStatus.GRANTED : CacheStatus.REVOKED);
                    LOG.info("Update cache for {} with grant: {}", princGroupVo, granted);
                    break;
                case ROLE:
                    // A role cannot be handled as a group member here: an error is logged and
                    // nothing is queued.
                    LOG.error("Failed to update cache for [{}] with grant [{}]", princGroupVo, granted);
                    break;
                default:
                    break;
            }
        } catch (GuardianException e) {
            LOG.error("Failed to update cache for [{}] with grant [{}]", princGroupVo, granted);
            LOG.error("Caused by: ", e);
        }
    }

    /**
     * Update the permission cache after deleting the given user
     *
     * @param username username
     */
    public void deleteUser(String username) {
        if (!cacheEnabled) {
            LOG.info("Permission cache of Guardian Service is not enabled. Skip cache update");
            return;
        }
        // A null permission queues a change with a null component key and no permission, carrying
        // REVOKED for that user.
        this.addEntry(username, null, false, CacheStatus.REVOKED);
        LOG.info("Updated cache for delete user: {}", username);
    }

    /**
     * Update the permission cache after deleting the given role
     *
     * @param roleName role name
     */
    public void deleteRole(String roleName) {
        if (!cacheEnabled) {
            LOG.info("Permission cache of Guardian Service is not enabled. Skip cache update");
            return;
        }
        try {
            // The role, its members and its permissions must still be readable when this runs. If
            // getRole returns null, nothing is queued.
            RoleVo roleVo = roleDao.getRole(roleName);
            if (roleVo != null) {
                List<String> roleUsers = roleVo.getUsers();
                List<PrincPermVo> rolePerms = permDao.getPrincPerms(PrincipalVo.role(roleName), true);
                if (roleUsers != null && !roleUsers.isEmpty() && rolePerms != null && !rolePerms.isEmpty()) {
                    // Deletion marks entries INVALID rather than REVOKED. They are queued only
                    // when the role has both members and permissions.
                    rolePerms.forEach(rolePerm -> this.addEntry(roleUsers, rolePerm.getPermVo(),
                            rolePerm.isGrantOption(), CacheStatus.INVALID));
                }
                List<String> roleGroups = roleVo.getGroups();
                if (roleGroups != null) {
                    List<String> rootGroups = groupGroupCache.getRootGroups(roleGroups);
                    for (String groupName : rootGroups) {
                        // rolePerms may be null or empty here, in which case each call returns
                        // early without touching the group.
                        this.putGroupSubTree(groupName, rolePerms, CacheStatus.INVALID);
                    }
                }
                LOG.info("Updated cache for delete role: {}", roleName);
            }
        } catch (GuardianException e) {
            LOG.error("Failed to update cache for delete role {}", roleName);
            LOG.error("Caused by: ", e);
        }
    }

    /**
     * Update the permission cache after deleting the given group
     *
     * @param groupName group name
     */
    public void deleteGroup(String groupName) {
        if (!cacheEnabled) {
            LOG.info("Permission cache of Guardian Service is not enabled. Skip cache update");
            return;
        }
        try {
            // The group must still be stored when this runs, because putGroupSubTree reads its
            // users and its children through the DAO and the cache.
            List<PrincPermVo> groupPerms = permDao
                    .getPrincPerms(PrincipalVo.group(groupName), true);
            this.putGroupSubTree(groupName, groupPerms, CacheStatus.INVALID);
            LOG.info("Updated cache for delete group: {}", groupName);
        } catch (GuardianException e) {
            LOG.error("Failed to update cache for delete group {}", groupName);
            LOG.error("Caused by: ", e);
        }
    }

    /**
     * Update the permission cache after deleting the given permissions
     *
     * @param permVo permission to be deleted
     */
    public void deletePerm(PermVo permVo) {
        if (!cacheEnabled) {
            LOG.info("Permission cache of Guardian Service is not enabled. Skip cache update");
            return;
        }
        // An empty user list is passed with the permission, so the change carries no users. It is
        // filed under the permission's service name with status REVOKED.
        this.addEntry(Collections.EMPTY_LIST, permVo, false, CacheStatus.REVOKED);
        LOG.info("Updated cache for delete permission {}", permVo);
    }

    /**
     * Update the permission cache after invalidating the given {@link ResourceVo}
     *
     * @param resourceVo resource
     */
    public void invalidateResource(ResourceVo resourceVo) {
        if (!cacheEnabled) {
            LOG.info("Permission cache of Guardian Service is not enabled. Skip cache update");
            return;
        }
        // A PermVo holding only the resource and a null second argument identifies the resource.
        // The change has no users and is marked INVALID.
        this.addEntry(Collections.EMPTY_LIST, new PermVo(resourceVo, null),
                false, CacheStatus.INVALID);
        LOG.info("Update cache invalid resource {}", resourceVo);
    }

    /**
     * Update the permission cache after invalidate the subtree of the resource
     *
     * @param resourceVo resource to invalidate subtree
     */
    public void invalidateSubTree(ResourceVo resourceVo) {
        if (!cacheEnabled) {
            LOG.info("Permission cache of Guardian Service is not enabled. Skip cache update");
            return;
        }
        // Same shape as invalidateResource, but INVALID_SUBTREE asks for the resource's
        // descendants to be invalidated as well.
        this.addEntry(Collections.EMPTY_LIST, new PermVo(resourceVo, null),
                false, CacheStatus.INVALID_SUBTREE);
        LOG.info("Update cache invalid subtree of resource {}", resourceVo);
    }

    /**
     * Set the status of permission cache
     *
     * @param cacheEnabled status of permission cache
     */
    public void setCacheEnabled(boolean cacheEnabled) {
        // The flag is read at the start of each public method, so the new value applies from the
        // next call onward.
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * Update the permission cache for the given group's subtree
     *
     * @param groupName root group
     * @param perm      permission to be added
     * @param status    subtree permission status
     * @throws GuardianException
     */
    private void putGroupSubTree(String groupName, PermGrantOptionVo perm,
                                 CacheStatus status) throws GuardianException {
        // Returns without effect for an empty group name or a null permission; otherwise the
        // permission is wrapped as a one-element list.
        if (StringUtils.isEmpty(groupName) || perm == null) {
            return;
        }
        this.putGroupSubTree(groupName, Collections.singletonList(perm), status);
    }

    /**
     * Update the permission cache for the given group's subtree
     *
     * @param groupName root group
     * @param perms     permissions to be added
     * @param status    subtree permission status
     * @throws GuardianException
     */
    private void putGroupSubTree(String groupName, List<? extends PermGrantOptionVo> perms,
                                 CacheStatus status) throws GuardianException {
        // An empty group name or an empty permission list means there is nothing to queue and no
        // DAO lookups are made.
        if (StringUtils.isEmpty(groupName) || CollectionUtils.isEmpty(perms)) {
            return;
        }

        // The root group's own users receive one entry for each permission before its descendants
        // are visited.
        List<String> groupUsers = groupDao.getGroup(groupName).getUsers();
        if (CollectionUtils.isNotEmpty(groupUsers)) {
            perms.forEach(p -> this.addEntry(groupUsers, p.getPermVo(), p.isGrantOption(), status));
        }

        // breadth first search for groups' children
        Queue<GroupVo> childGroups = new LinkedList<>(groupGroupCache.getChildGroups(groupName));
        // The queue starts with the direct children, and each group removed from it adds its own
        // children, so every depth is reached. For root A with child B and grandchild C, entries
        // go to A's users, then B's, then C's.
        while (!childGroups.isEmpty()) {
            GroupVo cg = childGroups.remove();

            // Each visited group is read from the DAO again to get its current users, and groups
            // with no users add no entries.
            List<String> us = groupDao.getGroup(cg.getGroupName()).getUsers();
            if (CollectionUtils.isNotEmpty(us)) {
                perms.forEach(p -> this.addEntry(us, p.getPermVo(), p.isGrantOption(), status));
            }

            // Children are appended only after their parent is handled, which keeps the walk level
            // by level.
            childGroups.addAll(groupGroupCache.getChildGroups(cg.getGroupName()));
        }
    }

    /**
     * Add permission entry changes to the underneath change manager's queue
     *
     * @param user           user
     * @param permVo         permission
     * @param withGrantOption with grant option ? true : false
     * @param status         permission status
     */
    private void addEntry(String user, PermVo permVo, boolean withGrantOption,
                          CacheStatus status) {
        // Wraps the single user in a one-element list, so both overloads produce the same
        // UserPermChange form.
        this.addEntry(Collections.singletonList(user), permVo, withGrantOption, status);
    }

    /**
     * Add permission entry changes to the underneath change manager's queue
     *
     * @param users          user list
     * @param permVo         permission
     * @param withGrantOption with grant option ? true : false
     * @param status         permission status
     */
    private void addEntry(List<String> users, PermVo permVo, boolean withGrantOption,
                          CacheStatus status) {
        if (permVo == null) {
            UserPermChange entry = new UserPermChange(users, null,
                    withGrantOption, status);
            // A change without a permission has no service to be filed under, so it is added with
            // a null component key.
            changeManager.addChange(null, entry);
        } else {
            // extract service name from given permission
            String component = permVo.getResourceVo().getServiceName();
            UserPermChange entry = new UserPermChange(users, permVo,
                    withGrantOption, status);
            // The component is the service name of the permission's resource, so permVo must carry
            // a non-null resource.
            changeManager.addChange(component, entry);
        }
    }
}
