/*
 * Manages groups, their parent-child nesting, their members and their owners, checking permissions
 * and keeping three stores in step: the group DAO for persistence, GroupGroupCache for parent,
 * child and owner lookups, and PermChangeKeeper for membership changes. Read methods skip their
 * permission checks when the allow-read-everything setting is on. Several methods accept either a
 * named privilege or ownership of the group or one of its ancestors, found by walking up the
 * single-parent chain held in the cache. assign refuses links that would form a cycle, which keeps
 * that upward walk finite. Deleting a group clears it from the change keeper, the cache, the DAO
 * and the label store in turn.
 */
package io.zennenex.guardian.core.manager.v2;

import io.zennenex.guardian.common.conf.GuardianConstants;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.common.model.query.params.PrincFilterParams;
import io.zennenex.guardian.common.model.v2.GroupVo;
import io.zennenex.guardian.common.model.v2.PrincGroupVo;
import io.zennenex.guardian.common.model.v2.SessionVo;
import io.zennenex.guardian.common.model.v2.UserVo;
import io.zennenex.guardian.common.util.Assert;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.core.aspect.authorization.RequireAdminPriv;
import io.zennenex.guardian.core.aspect.authorization.SelfDefinedAuth;
import io.zennenex.guardian.core.changekeeper.v2.PermChangeKeeper;
import io.zennenex.guardian.core.util.v2.AuthUtil;
import io.zennenex.guardian.persistence.cache.GroupGroupCache;
import io.zennenex.guardian.persistence.dao.iface.IGroupDao;
import io.zennenex.guardian.persistence.dao.iface.ILabelDao;
import io.zennenex.guardian.utils.search.SPSearchFilter;
import io.zennenex.guardian.utils.search.SPSearchResult;
import io.zennenex.guardian.utils.search.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component("groupManagerV2")
public class GroupManager {


    /**
     * Read once at construction; when true, getGroups, getGroup, getGroupOwners and getOwnedGroups
     * skip their read checks.
     */
    private boolean allowReadEverything;


    private IGroupDao groupDao;

    private ILabelDao labelDao;

    private PermChangeKeeper permChangeKeeper;

    /**
     * Process-wide instance from getInstance, giving each group one parent, a child list and an
     * owner list; methods here update it right after the matching DAO call so lookups agree with
     * storage.
     */
    private GroupGroupCache groupGroupCache;

    public GroupManager(Environment env,
                        IGroupDao groupDao,
                        ILabelDao labelDao,
                        PermChangeKeeper permChangeKeeperV2) throws GuardianException {
        this.groupGroupCache = GroupGroupCache.getInstance();
        this.groupDao = groupDao;
        this.labelDao = labelDao;
        this.permChangeKeeper = permChangeKeeperV2;

        // Get properties for skip auth
        allowReadEverything = env.getProperty(GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.varname, Boolean.class,
                GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.defaultBoolVal);
    }


    /**
     * Requires readGroup unless every read is allowed; the filter goes straight to the DAO.
     */
    @SelfDefinedAuth
    public SearchResult<GroupVo> getGroups(SessionVo sessionVo, PrincFilterParams params) throws GuardianException {
        if (!allowReadEverything) {
            AuthUtil.assertAuthorized(sessionVo, "readGroup");
        }
        return groupDao.searchGroups(params);
    }

    /**
     * Same check as the overload above, but the search runs through searchGroupsSP with the given
     * filter.
     */
    @SelfDefinedAuth
    public SPSearchResult<GroupVo> getGroups(SessionVo sessionVo, SPSearchFilter<PrincFilterParams> searchFilter) throws GuardianException {
        if (!allowReadEverything) {
            AuthUtil.assertAuthorized(sessionVo, "readGroup");
        }
        return groupDao.searchGroupsSP(searchFilter);
    }


    @SelfDefinedAuth
    public GroupVo getGroup(SessionVo sessionVo, String name) throws GuardianException {
        return getGroup(sessionVo, name, false);
    }

    /**
     * The caller may read the group with readGroup or by owning it or any ancestor. The auth check
     * runs first, so a caller without access gets 403 before learning whether the group exists.
     */
    @SelfDefinedAuth
    public GroupVo getGroup(SessionVo sessionVo, String groupName, boolean withLabel) throws GuardianException {
        if (!allowReadEverything) {
            // searchAll set, so an owner of any ancestor also counts, not just direct owners.
            List<UserVo> groupOwners = getGroupOwners(null, groupName, true);
            if (!AuthUtil.checkAuthorized(sessionVo, "readGroup")
                    && !groupOwners.contains(sessionVo.getUserVo())) {
                throw new GuardianException(403, new String[]{"readGroup"});
            }
        }
        GroupVo groupVo = groupDao.getGroup(groupName, withLabel);
        if (groupVo == null) {
            throw new GuardianException(10307, new String[]{groupName});
        }
        // Children, parent and owners come from the cache, not the DAO row, and are reduced to
        // names. parents holds at most one entry, and owners lists only direct owners.
        List<GroupVo> children = getChildGroups(groupName);
        groupVo.setChildren(CollectionUtils.isEmpty(children) ? Collections.emptyList() :
                children.stream().map(GroupVo::getGroupName).collect(Collectors.toList()));
        GroupVo parent = getParentGroup(groupName);
        groupVo.setParents(parent == null ? Collections.emptyList() : Collections.singletonList(parent.getGroupName()));
        List<UserVo> owners = groupGroupCache.getGroupOwners(groupName);
        groupVo.setOwners(CollectionUtils.isEmpty(owners) ? Collections.emptyList() :
                owners.stream().map(UserVo::getUsername).collect(Collectors.toList()));
        return groupVo;
    }

    /**
     * Besides the addGroup privilege, the body requires assignRole when roles are given and
     * assignGroup when users are given, checked before anything is written.
     */
    @RequireAdminPriv("addGroup")
    @SelfDefinedAuth
    public GroupVo addGroup(SessionVo sessionVo, GroupVo groupVo) throws GuardianException {
        List<String> roles = groupVo.getRoles();
        List<String> users = groupVo.getUsers();
        if (roles != null && !roles.isEmpty()) {
            AuthUtil.assertAuthorized(sessionVo, "assignRole");
        }
        if (users != null && !users.isEmpty()) {
            AuthUtil.assertAuthorized(sessionVo, "assignGroup");
        }

        GroupVo group = groupDao.addGroup(groupVo, sessionVo == null);
        String groupName = groupVo.getGroupName();

        // assign user
        if (users != null && !users.isEmpty()) {
            // Each listed user is recorded in the change keeper as an added user-group pair, named
            // from the input rather than the returned group; roles are not forwarded here.
            users.forEach(user -> permChangeKeeper.put(PrincGroupVo.userGroup(user, new GroupVo(groupName)), true));
        }
        return group;
    }

    @RequireAdminPriv("updateGroup")
    public GroupVo updateGroup(SessionVo sessionVo, GroupVo groupVo) throws GuardianException {
        groupDao.updateGroup(groupVo);
        // Re-read through getGroup so the result carries children, parents and owners from the
        // cache, not just the updated row.
        return getGroup(null, groupVo.getGroupName());
    }

    /**
     * Reserved groups are refused with 51022 before any store is touched; otherwise the group is
     * removed from the change keeper, the cache, the DAO and its labels, in that order.
     */
    @RequireAdminPriv("deleteGroup")
    public void deleteGroup(SessionVo sessionVo, String groupName) throws GuardianException {
        if (GuardianConstants.RESERVED_GROUPS.contains(groupName)) {
            throw new GuardianException(51022, new String[]{groupName});
        }
        // delete from changeKeeper
        permChangeKeeper.deleteGroup(groupName);
        // delete children and memberShips
        groupGroupCache.deleteGroup(groupName);
        // delete group
        groupDao.deleteGroup(groupName);
        // delete labels
        labelDao.clearPrincipalLabels(PrincipalVo.group(groupName));
    }

    /**
     * Allowed with assignGroup, or when the principal is a user and the caller owns the target
     * group or an ancestor; putting a group inside a group always needs assignGroup. For group
     * principals the cycle check runs before the DAO write, then the cache gets the new parent
     * link and child entry, and the change keeper records the addition.
     */
    @SelfDefinedAuth
    public void assign(SessionVo sessionVo, PrincGroupVo principalGroupVo) throws GuardianException {
        Assert.assertLegal(principalGroupVo);
        String childGroup = principalGroupVo.getPrinc().getPrincipal();
        String parentGroup = principalGroupVo.getGroupVo().getGroupName();
        List<UserVo> groupOwners = getGroupOwners(null, parentGroup, true);
        // 1. Check whether user has assigning privilege or is group owner
        // 2. Check whether the assignment will lead to a cycle
        if (AuthUtil.checkAuthorized(sessionVo, "assignGroup") ||
                (PrincipalType.USER == principalGroupVo.getPrinc().getPrincipalType()
                        && groupOwners.contains(sessionVo.getUserVo()))) {
            if (principalGroupVo.getPrinc().getPrincipalType() == PrincipalType.GROUP) {
                checkValidity(childGroup, parentGroup);
            }
            groupDao.assign(principalGroupVo);
            if (principalGroupVo.getPrinc().getPrincipalType() == PrincipalType.GROUP) {
                // sync parent relation
                groupGroupCache.syncParentGroup(childGroup, principalGroupVo.getGroupVo());
                // sync children
                groupGroupCache.addChildGroup(parentGroup, new GroupVo(childGroup));
            }
            permChangeKeeper.put(principalGroupVo, true);
        } else {
            throw new GuardianException(403, new String[]{"assignGroup"});
        }
    }

    /**
     * Both the annotation and the body check permissions; the body accepts assignGroup or, for
     * user principals, ownership of the group or an ancestor. A missing group name fails with
     * 55006. The change keeper records the removal before the DAO call, and for group principals
     * the child's parent is cleared and it is dropped from the parent's children.
     */
    @RequireAdminPriv("deassignGroup")
    public void deassign(SessionVo sessionVo, PrincGroupVo principalGroupVo) throws GuardianException {
        GroupVo group = principalGroupVo.getGroupVo();
        if (group != null && !StringUtils.isEmpty(group.getGroupName())) {
            String parentGroup = group.getGroupName();
            List<UserVo> groupOwners = getGroupOwners(null, parentGroup, true);
            if (AuthUtil.checkAuthorized(sessionVo, "assignGroup")
                    || (PrincipalType.USER == principalGroupVo.getPrinc().getPrincipalType()
                    && groupOwners.contains(sessionVo.getUserVo()))) {
                permChangeKeeper.put(principalGroupVo, false);
                groupDao.deassign(principalGroupVo);
                String childGroup = principalGroupVo.getPrinc().getPrincipal();
                if (principalGroupVo.getPrinc().getPrincipalType() == PrincipalType.GROUP) {
                    // sync parent relation
                    groupGroupCache.syncParentGroup(childGroup, null);
                    // sync children
                    groupGroupCache.removeChildGroup(parentGroup, new GroupVo(childGroup));
                }
            } else {
                throw new GuardianException(403, new String[]{"assignGroup"});
            }
        } else {
            throw new GuardianException(55006, new String[]{"groupName"});
        }
    }

    /**
     * The DAO is written first, then the cache, so the owner is not cached if the DAO call throws.
     */
    @RequireAdminPriv("addOwner")
    public void addGroupOwner(SessionVo sessionVo, PrincGroupVo principalGroupVo) throws GuardianException {
        Assert.assertLegal(principalGroupVo);
        groupDao.addGroupOwner(principalGroupVo);
        groupGroupCache.addGroupOwner(principalGroupVo.getGroupVo().getGroupName(),
                new UserVo(principalGroupVo.getPrinc().getPrincipal()));
    }

    @RequireAdminPriv("removeOwner")
    public void deleteGroupOwner(SessionVo sessionVo, PrincGroupVo principalGroupVo) throws GuardianException {
        Assert.assertLegal(principalGroupVo);
        groupDao.removeGroupOwner(principalGroupVo);
        groupGroupCache.removeGroupOwner(principalGroupVo.getGroupVo().getGroupName(),
                new UserVo(principalGroupVo.getPrinc().getPrincipal()));
    }

    /**
     * Needs findOwners unless reads are open, and a non-empty name (55006 otherwise). With
     * searchAll the parent chain is climbed: for C under B under A, owners of C, B and A are
     * merged. The HashSet drops duplicates, so the list order is not fixed.
     */
    @SelfDefinedAuth
    public List<UserVo> getGroupOwners(SessionVo sessionVo, String groupName, boolean searchAll) throws GuardianException {
        if (!allowReadEverything) {
            AuthUtil.assertAuthorized(sessionVo, "findOwners");
        }
        if (StringUtils.isEmpty(groupName)) {
            throw new GuardianException(55006, new String[]{"groupName"});
        }
        HashSet<UserVo> owners = new HashSet<>(groupGroupCache.getGroupOwners(groupName));
        if (searchAll) {
            String parent = groupName;
            GroupVo groupVo;
            // Ends only at a group with no parent, so it depends on the parent chain being
            // acyclic, which checkValidity keeps for links made through assign.
            while ((groupVo = groupGroupCache.getParentGroup(parent)) != null) {
                parent = groupVo.getGroupName();
                owners.addAll(groupGroupCache.getGroupOwners(parent));
            }
        }
        return new ArrayList<>(owners);
    }

    /**
     * A caller may always look up their own owned groups; looking up someone else's needs
     * findOwnedGroups unless reads are open.
     */
    @SelfDefinedAuth
    public List<GroupVo> getOwnedGroups(SessionVo sessionVo, String username, boolean searchAll) throws GuardianException {
        if (!allowReadEverything && !AuthUtil.checkAuthorized(sessionVo, "findOwnedGroups") &&
                !Objects.equals(sessionVo.getUserId(), username)) {
            throw new GuardianException(403, new String[]{String.format("All of permissions [%s] required of user [%s]",
                    "findOwnedGroups", sessionVo.getUserId())});
        }
        List<GroupVo> ownedGroups = groupDao.getDirectOwnedGroups(username);
        // With searchAll, each directly owned group is expanded to its cached subtree; overlapping
        // subtrees merge in the set, and the result holds GroupVos built from names only.
        if (searchAll && !CollectionUtils.isEmpty(ownedGroups)) {
            Set<String> groupNames = new HashSet<>();
            for (GroupVo groupVo : ownedGroups) {
                groupNames.addAll(groupGroupCache.getSubTreeGroups(groupVo.getGroupName()));
            }
            ownedGroups = groupNames.stream()
                    .map(GroupVo::new)
                    .collect(Collectors.toList());
        }
        return ownedGroups;
    }

    private List<GroupVo> getChildGroups(String groupName) throws GuardianException {
        return groupGroupCache.getChildGroups(groupName);
    }

    private GroupVo getParentGroup(String groupName) throws GuardianException {
        return groupGroupCache.getParentGroup(groupName);
    }

    /**
     * Rejects linking a group to itself, ignoring case, then walks up from the intended parent. If
     * A is already parent of B, assigning A under B finds A as B's parent and throws 51028;
     * reaching a group with no parent means the link is allowed.
     */
    private void checkValidity(String childGroup, String parentGroup) throws GuardianException {
        if (parentGroup.equalsIgnoreCase(childGroup)) {
            throw new GuardianException(51028, new String[]{childGroup, parentGroup});
        }
        String anotherParent = parentGroup;
        do {
            GroupVo groupVo = groupGroupCache.getParentGroup(anotherParent);
            if (groupVo == null) { // root node
                return;
            }
            anotherParent = groupVo.getGroupName();
        } while (!anotherParent.equalsIgnoreCase(childGroup));
        throw new GuardianException(51028, new String[]{childGroup, parentGroup});
    }

}
