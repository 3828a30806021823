/*
 * Exposes Fortress group management as a process-wide singleton. It lists, reads, creates, updates
 * and deletes groups, attaches groups to users or nests them under other groups, manages group
 * owners, and keeps users' gidNumber consistent with their groups. Most methods build a GroupMgr
 * from the caller's Session, call Fortress, and convert Fortress Group objects to GroupVo through
 * FortressUtil. Membership and inheritance changes are recorded in the shared PermChangeKeeper,
 * and group labels are read from and cleared in LabelManager. Deletion runs several of the other
 * methods in a fixed order, and the gidNumber helpers fall back to the group named by
 * DEFAULT_GROUP.
 */
package io.zennenex.guardian.core.manager;

import io.zennenex.guardian.common.conf.GuardianConstants;
import io.zennenex.guardian.common.exception.ErrorCodes;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.EntityGroupVo;
import io.zennenex.guardian.common.model.GroupVo;
import io.zennenex.guardian.common.model.LabelVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.core.changekeeper.PermChangeKeeper;
import io.zennenex.guardian.core.util.FortressUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.api.ldap.model.exception.LdapEntryAlreadyExistsException;
import org.apache.directory.fortress.core.AuthorizationException;
import org.apache.directory.fortress.core.DelAdminMgr;
import org.apache.directory.fortress.core.GroupMgr;
import org.apache.directory.fortress.core.impl.params.PrincFilterParams;
import org.apache.directory.fortress.core.model.Group;
import org.apache.directory.fortress.core.model.Session;
import org.apache.directory.fortress.core.model.User;
import org.apache.directory.fortress.core.model.UserAdminRole;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deprecated singleton wrapping Fortress group operations. A Fortress AuthorizationException
 * becomes a 403 GuardianException. Other Fortress
 * SecurityExceptions keep their own error id, except the codes that some methods treat as success.
 */
@Deprecated
public class GroupManager {
    private static final Logger LOG = LoggerFactory.getLogger(GroupManager.class);

    /**
     * Name of the fallback group. deleteGroup leaves a group with this name in place, and the
     * gidNumber helpers read this group's gidNumber when no other group matches.
     */
    public static final String DEFAULT_GROUP = "default";

    /**
     * Shared change tracker. Assignment changes record the group, the principal and a flag: true
     * for an assignment, false for a removal. deleteGroup instead disables the permissions it
     * collected for the users it collected.
     */
    private PermChangeKeeper permChangeKeeper = PermChangeKeeper.getInstance();
    /**
     * Label store, queried by getGroup and cleared by deleteGroup, always with principal type
     * GROUP.
     */
    private LabelManager labelManager = LabelManager.getInstance();

    /**
     * Private, so the eagerly created instance below is the only one. Both collaborators above are
     * fetched once, when that instance is built.
     */
    private GroupManager() {
    }

    /**
     * Created during class initialisation, so getInstance needs no locking.
     */
    private static GroupManager instance = new GroupManager();

    public static GroupManager getInstance() {
        return instance;
    }

    /**
     * Get all the groups
     *
     * @param filter  the filter to retrieve groups
     * @throws GuardianException
     */
    public List<GroupVo> getAllGroups(Session session, PrincFilterParams filter) throws GuardianException {
        // Built from the caller's session. An AuthorizationException raised while using it is
        // reported as 403, and any other Fortress SecurityException keeps its Fortress error id.
        GroupMgr groupMgr = FortressUtil.createGroupMgr(session, true);

        List<GroupVo> groupVoList = new ArrayList<>();
        try {
            // The filter's search value becomes the name of a probe Group. find matches groups
            // against that name together with the rest of the filter.
            Group targetGroup = new Group(filter.getSearchVal());
            List<Group> groups = groupMgr.find(targetGroup, filter);
            for (Group group : groups) {
                GroupVo groupVo = FortressUtil.toGroupVo(group);
                List<String> members = group.getMembers();
                List<String> userList = new ArrayList<>();
                // Members are stored as DNs. Empty entries are skipped, and addGroup seeds each
                // new group with an empty member, so a freshly created group reports an empty user
                // list rather than a blank uid.
                for (String member : members) {
                    if (StringUtils.isEmpty(member)) {
                        continue;
                    }
                    // Each non-empty member DN is reduced to a uid, so GroupVo.users holds user
                    // names rather than DNs.
                    String uid = FortressUtil.dnToUid(member);
                    userList.add(uid);
                }
                // Add assigned users for group
                groupVo.setUsers(userList);

                groupVoList.add(groupVo);
            }

            return groupVoList;
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, new String[]{"get all the groups"});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            throw new GuardianException(se.getErrorId(), se, new String[]{"Failed to fetch all the groups"});
        }
    }

    /**
     * Add a group
     *
     * @param groupVo the group to add
     */
    public GroupVo addGroup(Session session, GroupVo groupVo) throws GuardianException {
        // Checked before any Fortress call, so a null or empty name never reaches the directory.
        // It is refused with 55006, with the field name as the message argument.
        if (StringUtils.isEmpty(groupVo.getGroupName())) {
            throw new GuardianException(55006, new String[]{"groupName"});
        }

        GroupMgr groupMgr = FortressUtil.createGroupMgr(session);

        Group group = FortressUtil.fromGroupVo(groupVo);
        try {
            // The members are flagged as DNs and given an empty member string before add. Every
            // reader in this class skips empty member strings, so the new group shows no users.
            group.setMemberDn(true);
            group.setMember("");
            Group addedGroup = groupMgr.add(group);
            return FortressUtil.toGroupVo(addedGroup);
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, new String[]{"add group " + groupVo.getGroupName()});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to add group " + group.getName();
            LOG.error(errorMsg, se);
            LOG.error("Caused by: ", se.getCause());
            // A duplicate name surfaces as an LdapEntryAlreadyExistsException cause. That case
            // gets code 51016 with the bare group name, while every other failure keeps the
            // Fortress id and the log message as its argument.
            if (se.getCause() != null && se.getCause() instanceof LdapEntryAlreadyExistsException) {
                throw new GuardianException(51016, se.getCause(),
                        new String[]{groupVo.getGroupName()});
            }
            throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
        }
    }

    /**
     * Get the group by group name
     *
     * @param groupName the group name
     * @throws GuardianException
     */
    public GroupVo getGroup(Session session, String groupName) throws GuardianException {
        // The result combines three reads: the Fortress group, the uids taken from its member DNs,
        // and the names of its labels.
        GroupMgr groupMgr = FortressUtil.createGroupMgr(session, true);

        try {
            // For an absent group this call raises a SecurityException. That exception is rethrown
            // below with its Fortress id and the group name as the only argument.
            Group group = groupMgr.read(new Group(groupName));
            GroupVo groupVo = FortressUtil.toGroupVo(group);
            List<String> members = group.getMembers();

            List<String> userList = new ArrayList<>();
            for (String member : members) {
                if (StringUtils.isEmpty(member)) {
                    continue;
                }
                String uid = FortressUtil.dnToUid(member);
                userList.add(uid);
            }
            // Add assigned users for group
            groupVo.setUsers(userList);
            // Add label
            List<LabelVo> labelVos = labelManager.getLabelByPrincipal(null,
                    PrincipalType.GROUP.name(), groupName);
            // labels is set only when at least one label comes back. For a group without labels
            // the GroupVo keeps whatever labels it had after toGroupVo.
            if (labelVos != null && !labelVos.isEmpty()) {
                List<String> labels = new ArrayList<>();
                for (LabelVo labelVo : labelVos) {
                    labels.add(labelVo.getName());
                }
                groupVo.setLabels(labels);
            }

            return groupVo;
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, new String[]{"read group " + groupName});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to retrieve the group " + groupName;
            LOG.error(errorMsg, se);
            LOG.error("Caused by: ", se.getCause());
            throw new GuardianException(se.getErrorId(), se, new String[]{groupName});
        }
    }

    /**
     * Update a group
     *
     * @param groupVo the group to be updated
     * @throws GuardianException
     */
    public GroupVo updateGroup(Session session, GroupVo groupVo) throws GuardianException {
        GroupMgr groupMgr = FortressUtil.createGroupMgr(session);

        try {
            // Every field is taken from the GroupVo through fromGroupVo. The value returned is
            // Fortress's updated group, converted back without the member or label enrichment that
            // getGroup adds.
            Group fortressGroup = FortressUtil.fromGroupVo(groupVo);
            Group updated = groupMgr.update(fortressGroup);
            return FortressUtil.toGroupVo(updated);
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, new String[]{"update group"});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to update group " + groupVo.getGroupName();
            LOG.error(errorMsg, se);
            LOG.error("Caused by: ", se.getCause());
            throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
        }
    }

    /**
     * Delete the group
     *
     * @param groupName the group to be removed
     * @throws GuardianException
     */
    public void deleteGroup(Session session, String groupName) throws GuardianException {
        // Reserved names are refused with 51022 before any Fortress call or permission lookup is
        // made.
        if (GuardianConstants.RESERVED_GROUPS.contains(groupName)) {
            throw new GuardianException(51022, new String[]{groupName});
        }

        // Two managers are used. The session manager performs every write, so the caller's rights
        // govern them. The privileged manager only does the initial read.
        GroupMgr groupMgr = FortressUtil.createGroupMgr(session);
        GroupMgr groupMgrAdmin = FortressUtil.createPrivilegedGroupMgr();
        try {
            // Read once, up front. The member DNs and gidNumber from this read are still used
            // after the group is deleted, for the gidNumber reset. An absent group fails here with
            // GROUP_NOT_FOUND, which the catch below treats as success.
            Group group = groupMgrAdmin.read(new Group(groupName));
            // if default group is deleted, the delete operation will be ignored
            if (!group.getName().equals(DEFAULT_GROUP)) {
                PermManager permManager = PermManager.getInstance();
                // The permissions inherited through the group and its authorized users are
                // collected before anything is removed. After deassignment and deletion they could
                // no longer be derived from the group. Both sets are handed to
                // permChangeKeeper.disable afterwards.
                List<PermissionVo> affectedPerms = permManager.inheritedPermission(null, new GroupVo(groupName));
                // Uses the authorized set rather than only the directly assigned one, so the users
                // collected for permChangeKeeper.disable are those Fortress reports through
                // authorizedUsers.
                Set<String> affectedUsers = getAuthorizedUsers(null, groupName);

                // deassign all the users from the group
                Set<String> assignedUsers = getAssignedUsers(null, groupName);
                // Direct users are deassigned one at a time through the session manager. A failure
                // partway through leaves the earlier users already removed and skips every step
                // after it.
                if (assignedUsers != null) {
                    for (String user : assignedUsers) {
                        groupMgr.deassign(new Group(groupName), user);
                    }
                }

                // delete the owners of the group
                Set<String> owners = FortressUtil.createGroupMgr(null).findOwners(new Group(groupName), false);
                // Owners are looked up without inheritance (false), so only direct owners are
                // removed. removeOwner also revokes tenant-owners from any of them who is left
                // owning no group.
                if (owners != null) {
                    for (String owner : owners) {
                        removeOwner(session, groupName, owner);
                    }
                }

                // Deletes the Group object from the earlier read, after its users and owners have
                // been detached.
                groupMgr.delete(group);

                // Delete the label of this group
                labelManager.clearPrincipalLabels(null, new PrincipalVo(PrincipalType.GROUP, groupName));

                LOG.info("Delete group: {} and update permission change list", groupName);
                // Runs after deletion with the two sets gathered before it, so the permissions the
                // group carried are disabled for the users who held them through it.
                permChangeKeeper.disable(affectedPerms, affectedUsers);

                // Reset the gidNumber of the users in this group
                if (group.getMembers() != null) {
                    // Example: a member whose gidNumber is 1005, equal to the deleted group's
                    // 1005, is reset to the default group's gidNumber. A member at 1002 keeps
                    // 1002.
                    for (String userDN : group.getMembers()) {
                        if (!StringUtils.isEmpty(userDN)) {
                            UserVo userVo = new UserVo(FortressUtil.dnToUid(userDN));
                            deleteGidNumber(userVo, group.getGidNumber());
                        }
                    }
                }
            }
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, new String[]{"delete group"});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            // GROUP_NOT_FOUND makes deleting an absent group a no-op. Every other Fortress error
            // is rethrown with its own id.
            if (se.getErrorId() != ErrorCodes.GROUP_NOT_FOUND) {
                String errorMsg = "Failed to delete group " + groupName;
                LOG.error(errorMsg, se);
                LOG.error("Caused by: ", se.getCause());
                throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
            } else {
                // If the group does not exist, return successfully
                LOG.info("Deleting a non-exiting group {}", groupName);
            }
        }
    }

    /**
     * Assign a group to a user or a group
     *
     * @param entityGroupVo The EntityGroupVo to record the group assignment
     * @throws GuardianException
     */
    public void assign(Session session, EntityGroupVo entityGroupVo) throws GuardianException {
        // The EntityGroupVo name is the principal being attached, and groupName is the group it is
        // attached to.
        String principal = entityGroupVo.getName();
        PrincipalType princType = entityGroupVo.getPrincipalType();
        String groupName = entityGroupVo.getGroupName();

        GroupMgr groupMgr = FortressUtil.createGroupMgr(session);
        try {
            // The switch dereferences the type, so a null principal type throws
            // NullPointerException before any Fortress call is made.
            switch (princType) {
                case USER:
                    // For USER, the group is assigned directly to the user. The change is then
                    // recorded as an assignment (true) between this group and that user.
                    groupMgr.assign(new Group(groupName), principal);
                    LOG.info("Assign group: {} to user: {} and update permission change list",
                            groupName, principal);
                    permChangeKeeper.put(new GroupVo(groupName), new UserVo(principal), true);
                    break;
                case GROUP:
                    Group parentGroup = new Group(groupName);
                    Group childGroup = new Group(principal);
                    // For GROUP, the principal becomes a child of groupName through inheritance
                    // rather than membership. The change is recorded with both sides as GroupVo.
                    groupMgr.addInheritance(parentGroup, childGroup);
                    LOG.info("Assign group: {} to group: {} and update permission change list",
                            groupName, principal);
                    permChangeKeeper.put(new GroupVo(groupName), new GroupVo(principal), true);
                    break;
                case ROLE:
                    // A role cannot take a group here and is refused with 51020. Any other type is
                    // refused with 51019, with the type's name as the argument.
                    throw new GuardianException(51020, new String[0]);
                default:
                    throw new GuardianException(51019, new String[]{String.valueOf(princType)});
            }
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            String errorMsg = String.format("assign group: %s to %s: %s", groupName, princType, principal);
            throw new GuardianException(403, ae, new String[]{errorMsg});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            // These two Fortress ids are treated as success. Because Fortress throws before the
            // put call, no change is recorded in permChangeKeeper for them.
            if (se.getErrorId() != 10317 &&
                    se.getErrorId() != 5059) {
                String errorMsg = String.format("Failed to assign group: %s to %s: %s",
                        groupName, princType, principal);
                LOG.error(errorMsg, se);
                throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
            } else {
                // If the group is already assigned to the user or group,
                // no operation will be taken
                LOG.info("GROUP: {} is already assigned to {}: {}", groupName, princType, principal);
            }

        }
    }

    /**
     * Deassign a group from a user or a group
     *
     * @param session Session
     * @param entityGroupVo   The EntityGroupVo to delete the group assignment
     * @throws GuardianException
     */
    public void deassign(Session session, EntityGroupVo entityGroupVo) throws GuardianException {
        String principal = entityGroupVo.getName();
        PrincipalType princType = entityGroupVo.getPrincipalType();
        String groupName = entityGroupVo.getGroupName();

        // Same structure as assign, but it removes the link and records false instead of true.
        GroupMgr groupMgr = FortressUtil.createGroupMgr(session);
        try {
            switch (princType) {
                case USER:
                    // Removes the user's direct assignment. The put that follows records false, so
                    // the keeper sees a removal rather than an assignment.
                    groupMgr.deassign(new Group(groupName), principal);
                    LOG.info("Deassign group: {} from user: {} and update permission change list",
                            groupName, principal);
                    permChangeKeeper.put(new GroupVo(groupName), new UserVo(principal), false);
                    break;
                case GROUP:
                    Group parentGroup = new Group(groupName);
                    Group childGroup = new Group(principal);
                    // Removes only the inheritance edge between the two groups. Neither group's
                    // own members are changed.
                    groupMgr.deleteInheritance(parentGroup, childGroup);
                    LOG.info("Deassign group: {} from group: {} and update permission change list",
                            groupName, principal);
                    permChangeKeeper.put(new GroupVo(groupName), new GroupVo(principal), false);
                    break;
                case ROLE:
                    throw new GuardianException(51020, new String[0]);
                default:
                    throw new GuardianException(51019, new String[]{String.valueOf(princType)});
            }
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            String errorMsg = String.format("de-assign group: %s from %s: %s", groupName, princType, principal);
            throw new GuardianException(403, ae, new String[]{errorMsg});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            // This pair of ids is the counterpart of the two in assign. As there, Fortress throws
            // before put, so nothing is recorded in the keeper for them.
            if (se.getErrorId() != 10318 &&
                    se.getErrorId() != 5060) {
                String errorMsg = String.format("Failed to de-assign group: %s from %s: %s",
                        groupName, princType, principal);
                LOG.error(errorMsg, se);
                throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
            } else {
                // If the assignment between the specified group and the user or group does not exist,
                // return successfully directly.
                LOG.info("Group: {} is not assigned to {}: {}", groupName, princType, principal);
            }
        }
    }

    /**
     * Add the given user as an owner of the group in Fortress
     *
     * @param session session
     * @param group   groupName
     * @param owner   username
     * @throws GuardianException
     */
    public void addOwner(Session session, String group, String owner) throws GuardianException {
        GroupMgr groupMgr = FortressUtil.createGroupMgr(session);
        // The privileged DelAdminMgr grants the tenant-owners administrative role, while the
        // session manager records the ownership itself.
        DelAdminMgr delAdminMgr = FortressUtil.createPrivilegedDelAdminMgr();
        try {
            // The role grant runs only after ownership has been added without an exception. If
            // this call throws, the grant below is skipped.
            groupMgr.addOwner(new Group(group), owner);
            //grant the user with tenant-owners role
            delAdminMgr.assignUser(new UserAdminRole(owner, "tenant-owners"));
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            String errorMsg = String.format("assign user: %s as the owner of group: %s", owner, group);
            throw new GuardianException(403, ae, new String[]{errorMsg});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            // Id 10319 is logged as the user already owning the group and id 9021 as the role
            // already granted. Both count as success; every other id is rethrown.
            if (se.getErrorId() == 10319) {
                LOG.info("User: {} is already the owner of the group: {}", owner, group);
            } else if (se.getErrorId() == 9021) {
                LOG.info("Role: {} has been granted to user: {}", "tenant-owners",
                        owner);
            } else {
                String errorMsg = String.format("Failed to assign user: %s as the owner of group: %s",
                        owner, group);
                LOG.error(errorMsg, se);
                throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
            }
        }
    }

    /**
     * Remove an owner of the given group in Fortress
     *
     * @param session session
     * @param group   groupName
     * @param owner   username
     * @throws GuardianException
     */
    public void removeOwner(Session session, String group, String owner) throws GuardianException {
        GroupMgr groupMgr = FortressUtil.createGroupMgr(session);
        // Uses the same pairing as addOwner: the session manager changes the ownership, and the
        // privileged manager handles the tenant-owners role.
        DelAdminMgr delAdminMgr = FortressUtil.createPrivilegedDelAdminMgr();
        try {
            // Ownership is removed first, then the user's remaining owned groups are counted. The
            // role is revoked only when that count is zero, so an owner of two groups keeps
            // tenant-owners after losing one of them.
            groupMgr.removeOwner(new Group(group), owner);
            // revoke the user from tenant-owners role if the user does not manage any tenant
            if (groupMgr.findOwnedGroups(new User(owner)).size() == 0) {
                delAdminMgr.deassignUser(new UserAdminRole(owner, "tenant-owners"));
            }
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            String errorMsg = String.format("de-assign user: %s from the owner list of group: %s",
                    owner, group);
            throw new GuardianException(403, ae, new String[]{errorMsg});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            // Id 10320 is logged as the user not owning the group and id 9023 as the role not
            // being granted. Both count as success; every other id is rethrown.
            if (se.getErrorId() == 10320) {
                LOG.info("User: {} is not the owner of the group: {}", owner, group);
            } else if (se.getErrorId() == 9023) {
                LOG.info("Role: {} is not granted to user: {}",
                        "tenant-owners", owner);
            } else {
                String errorMsg = String.format("Failed to de-assign user: %s from the owner list of group: %s",
                        owner, group);
                LOG.error(errorMsg, se);
                throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
            }
        }
    }

    /**
     * Find the owners of the given group in Fortress
     *
     * @param session     session
     * @param group       groupName
     * @param inheritance whether the inheritance of groups should be considered,
     *                    if it's true, the owners of parent groups are considered as the owners of current group
     * @return the list of userVo
     */
    public List<UserVo> findOwners(Session session, String group, boolean inheritance) throws GuardianException {
        GroupMgr groupMgr = FortressUtil.createGroupMgr(session, true);
        try {
            // The inheritance flag is passed through unchanged. A null or empty set from Fortress
            // yields an empty list, never null.
            Set<String> users = groupMgr.findOwners(new Group(group), inheritance);
            List<UserVo> userVos = new ArrayList<>();
            if (users != null && users.size() > 0) {
                for (String user : users) {
                    userVos.add(new UserVo(user));
                }
            }
            return userVos;
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, new String[]{"find owners of group " + group});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to find owners of group " + group;
            throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
        }
    }

    /**
     * Find the owned groups of the given user in Fortress
     *
     * @param session     session
     * @param user        userName
     * @param inheritance whether the inheritance of groups should be considered,
     *                    if it's true, current user are considered as the owner of the child groups
     * @return the list of groupVo
     */
    public List<GroupVo> findOwnedGroups(Session session, String user, boolean inheritance) throws GuardianException {
        GroupMgr groupMgr = FortressUtil.createGroupMgr(session, true);
        try {
            // As in findOwners, a null or empty set from Fortress yields an empty list. Each group
            // name is wrapped in a bare GroupVo with no other fields set.
            Set<String> groups = groupMgr.findOwnedGroups(new User(user), inheritance);
            List<GroupVo> groupVos = new ArrayList<>();
            if (groups != null && groups.size() > 0) {
                for (String group : groups) {
                    groupVos.add(new GroupVo(group));
                }
            }
            return groupVos;
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, new String[]{"find owned groups of user " + user});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to find owned groups of user " + user;
            throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
        }
    }

    /**
     * Get assigned users for the group
     *
     * @param group groupName
     * @throws GuardianException
     */
    public Set<String> getAssignedUsers(Session session, String group) throws GuardianException {
        // deleteGroup calls this with a null session and checks the returned set for null before
        // iterating over it.
        GroupMgr groupMgr = FortressUtil.createGroupMgr(session, true);
        try {
            return groupMgr.assignedUsers(new Group(group));
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            // The Fortress result is returned as is.
            throw new GuardianException(403, ae, new String[]{"find assigned users of group " + group});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to find assigned users for group " + group;
            LOG.error(errorMsg, se);
            throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
        }
    }

    /**
     * Get authorized users for the group
     *
     * @return Set<String>
     */
    public Set<String> getAuthorizedUsers(Session session, String group) throws GuardianException {
        GroupMgr groupMgr = FortressUtil.createGroupMgr(session, true);
        try {
            // Returns the users Fortress reports through authorizedUsers, as opposed to
            // assignedUsers. deleteGroup passes this set to permChangeKeeper.disable.
            return groupMgr.authorizedUsers(new Group(group));
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, new String[]{"find authorized users of group " + group});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to find assigned users for group" + group;
            LOG.error(errorMsg, se);
            throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
        }
    }

    /**
     * Reset the user's gidNumber to the default group's one if it equals the given gidNumber
     *
     * @param userVo    the user to be operated
     * @param gidNumber the group gidNumber
     * @throws GuardianException
     */
    public void deleteGidNumber(UserVo userVo, String gidNumber) throws GuardianException {
        UserManager userManager = UserManager.getInstance();
        // The user is re-read to get the gidNumber currently stored for them; the passed UserVo
        // only supplies the name.
        UserVo modUserVo = userManager.getUser(null, userVo);
        // Only a user whose current gidNumber equals the given one is changed. The update sends a
        // new UserVo that carries just the name and the default group's gidNumber.
        if (modUserVo.getGidNumber().equals(gidNumber)) {
            UserVo newUserVo = new UserVo(userVo.getUserName());
            GroupVo defaultGroup = this.getGroup(null, DEFAULT_GROUP);
            if (defaultGroup != null) {
                newUserVo.setGidNumber(defaultGroup.getGidNumber());
                userManager.updateUser(null, newUserVo);
            }
        }
    }

    /**
     * Check whether the gidNumber belongs to one of the user's groups or the default group
     *
     * @param userVo    the user to be operated
     * @param gidNumber the group gidNumber
     * @throws GuardianException
     */
    public boolean validateGidNumber(UserVo userVo, String gidNumber) throws GuardianException {
        UserManager userManager = UserManager.getInstance();
        UserVo modUserVo = userManager.getUser(null, userVo);
        // Each of the user's groups is read in turn, one Fortress read per group, stopping at the
        // first match. Example: groups dev and ops, with the given gidNumber belonging to ops,
        // returns true after two reads.
        if (modUserVo.getGroups() != null) {
            for (String groupVo : modUserVo.getGroups()) {
                String gid = this.getGroup(null, groupVo).getGidNumber();
                if (gid != null && gid.equals(gidNumber)) {
                    return true;
                }
            }
        }
        // The default group's gidNumber is also accepted for every user. A null gidNumber, whether
        // the given one or the default group's, gives false.
        GroupVo defaultGroup = this.getGroup(null, DEFAULT_GROUP);
        return defaultGroup != null && defaultGroup.getGidNumber() != null &&
                defaultGroup.getGidNumber().equals(gidNumber);
    }

    /**
     * Get the gidNumber of the default group
     *
     * @throws GuardianException
     */
    public String getDefaultGidNumber() throws GuardianException {
        // Reads the default group with a null session on every call; nothing is cached.
        GroupVo defaultGroup = this.getGroup(null, DEFAULT_GROUP);
        return defaultGroup.getGidNumber();
    }
}
