/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.apache.directory.api.ldap.model.entry.DefaultEntry;
import org.apache.directory.api.ldap.model.entry.DefaultModification;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.ModificationOperation;
import org.apache.directory.api.ldap.model.exception.LdapEntryAlreadyExistsException;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.exception.LdapNoSuchObjectException;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.fortress.core.CreateException;
import org.apache.directory.fortress.core.FinderException;
import org.apache.directory.fortress.core.SecurityException;
import org.apache.directory.fortress.core.UpdateException;
import org.apache.directory.fortress.core.ldap.connection.LdapConnectionProvider;
import org.apache.directory.fortress.core.model.AdminRole;
import org.apache.directory.fortress.core.model.Group;
import org.apache.directory.fortress.core.model.OrgUnit;
import org.apache.directory.fortress.core.model.PermObj;
import org.apache.directory.fortress.core.model.Permission;
import org.apache.directory.fortress.core.model.Role;
import org.apache.directory.fortress.core.model.UserRole;
import org.apache.directory.fortress.core.model.quota.Quota;
import org.apache.directory.fortress.core.util.Config;
import org.apache.directory.ldap.client.api.LdapConnection;

/**
 * The RBAC state other than the users themselves: roles and their hierarchy, groups (members,
 * hierarchy, owners, gid numbers), role assignments of users and groups, permission objects and
 * their operations with the grants made on them, administrative roles and permissions,
 * organization units and quotas. Users are referred to by id (and DN); names match in any case.
 * Every method runs under this object's lock. The state is one serialized Java object in the
 * directory entry cn=rbac,&lt;suffix&gt; (javaSerializedObject), read when this object is made and
 * written whole on each change. Administrative role assignments are on the users' entries
 * (DirectoryUsers).
 */
final class RbacState {
    private static final RbacState INSTANCE = new RbacState();
    private static final int FIRST_GID_NUMBER = 10000;
    private static final String DATA = "javaSerializedData";

    private final String groupBase = "ou=Groups," + Config.getInstance().getProperty("suffix");
    private final String stateDn = "cn=rbac," + Config.getInstance().getProperty("suffix");
    private final Map<String, RoleRec> roles = new LinkedHashMap<>();
    private final Map<String, GroupRec> groups = new LinkedHashMap<>();
    private final Map<String, AdminRoleRec> adminRoles = new LinkedHashMap<>();
    private final Map<OrgUnit.Type, Map<String, OuRec>> ous = new LinkedHashMap<>();
    private final Map<String, ObjRec> objects = new LinkedHashMap<>();
    private final Map<String, PermRec> adminPerms = new LinkedHashMap<>();
    private final Map<String, QuotaRec> quotas = new LinkedHashMap<>();
    private int lastGidNumber = FIRST_GID_NUMBER - 1;
    /** Whether the directory holds the state's entry. */
    private boolean stored;

    /** The state the directory holds (an empty one when it holds none). */
    RbacState() {
        ous.put(OrgUnit.Type.USER, new LinkedHashMap<>());
        ous.put(OrgUnit.Type.PERM, new LinkedHashMap<>());
        load();
    }

    static RbacState get() {
        return INSTANCE;
    }

    // ---------------------------------------------------------------- records

    private static final class RoleRec implements Serializable {
        String name;
        String description;
        final Properties props = new Properties();
        final Set<String> parents = names();
        final Set<String> children = names();
        /** user id (lower case) to user DN */
        final Map<String, String> users = new LinkedHashMap<>();
        /** group name (lower case) to heritable */
        final Map<String, Boolean> groups = new LinkedHashMap<>();
        long created;
        long modified;
    }

    private static final class GroupRec implements Serializable {
        String name;
        String description;
        String protocol;
        String gidNumber;
        final Properties props = new Properties();
        final List<String> members = new ArrayList<>();
        final Map<String, String> owners = new LinkedHashMap<>();
        final Set<String> parents = names();
        final Set<String> children = names();
        long created;
        long modified;
    }

    private static final class AdminRoleRec implements Serializable {
        String name;
        String description;
        Set<String> osU = names();
        Set<String> osP = names();
        long created;
        long modified;
    }

    private static final class OuRec implements Serializable {
        String name;
        String description;
        final Set<String> parents = names();
        final Set<String> children = names();
    }

    private static final class ObjRec implements Serializable {
        String ou;
        List<String> path;
        final Map<String, PermRec> ops = new LinkedHashMap<>();
    }

    private static final class PermRec implements Serializable {
        String op;
        ObjRec obj;
        List<String> adminPath;
        final Set<String> users = names();
        final Set<String> roles = names();
        final Set<String> groups = names();
        final Set<String> heritableGroups = names();
        final Set<String> grantableUsers = names();
        final Set<String> grantableRoles = names();
        final Set<String> grantableGroups = names();
    }

    private static final class QuotaRec implements Serializable {
        String component;
        List<String> path;
        String props;
    }

    enum Kind {
        USER, ROLE, GROUP
    }

    // ---------------------------------------------------------------- roles

    synchronized Role addRole(Role role) throws SecurityException {
        if (roles.containsKey(k(role.getName()))) {
            throw new CreateException(ErrorIds.ROLE_ADD_FAILED, "Role " + role.getName() + " exists",
                new LdapEntryAlreadyExistsException("Role " + role.getName() + " exists"));
        }
        RoleRec rec = new RoleRec();
        rec.name = role.getName();
        rec.description = role.getDescription();
        rec.props.putAll(role.getProperties());
        rec.created = rec.modified = System.currentTimeMillis();
        roles.put(k(rec.name), rec);
        save();
        return toRole(rec);
    }

    synchronized Role updateRole(Role role) throws SecurityException {
        RoleRec rec = role(role.getName());
        if (role.getDescription() != null) {
            rec.description = role.getDescription();
        }
        rec.props.putAll(role.getProperties());
        rec.modified = System.currentTimeMillis();
        save();
        return toRole(rec);
    }

    synchronized void deleteRole(String name) throws SecurityException {
        RoleRec rec = role(name);
        for (String parent : rec.parents) {
            roles.get(k(parent)).children.remove(rec.name);
        }
        for (String child : rec.children) {
            roles.get(k(child)).parents.remove(rec.name);
        }
        for (PermRec perm : allPerms()) {
            perm.roles.remove(rec.name);
            perm.grantableRoles.remove(rec.name);
        }
        roles.remove(k(name));
        save();
    }

    synchronized Role readRole(String name) throws SecurityException {
        return toRole(role(name));
    }

    synchronized List<Role> findRoles(String prefix) {
        List<Role> found = new ArrayList<>();
        for (RoleRec rec : roles.values()) {
            if (startsWith(rec.name, prefix)) {
                found.add(toRole(rec));
            }
        }
        return found;
    }

    synchronized void assignUser(String userId, String userDn, String roleName) throws SecurityException {
        RoleRec rec = role(roleName);
        if (rec.users.containsKey(k(userId))) {
            throw new UpdateException(ErrorIds.URLE_ASSIGN_EXIST, "Role " + roleName + " already assigned to " + userId);
        }
        rec.users.put(k(userId), userDn);
        save();
    }

    synchronized void deassignUser(String userId, String roleName) throws SecurityException {
        RoleRec rec = role(roleName);
        if (rec.users.remove(k(userId)) == null) {
            throw new UpdateException(ErrorIds.URLE_ASSIGN_NOT_EXIST, "Role " + roleName + " not assigned to " + userId);
        }
        save();
    }

    synchronized void assignGroup(String groupName, String roleName, boolean heritable) throws SecurityException {
        GroupRec group = group(groupName);
        RoleRec rec = role(roleName);
        if (rec.groups.containsKey(k(group.name))) {
            throw new UpdateException(ErrorIds.GROUP_ROLE_ASSIGN_EXIST, "Role " + roleName + " already assigned to group "
                + groupName);
        }
        rec.groups.put(k(group.name), heritable);
        save();
    }

    synchronized void deassignGroup(String groupName, String roleName) throws SecurityException {
        RoleRec rec = role(roleName);
        if (rec.groups.remove(k(groupName)) == null) {
            throw new UpdateException(ErrorIds.GROUP_ROLE_ASSIGN_NOT_EXIST, "Role " + roleName + " not assigned to group "
                + groupName);
        }
        save();
    }

    synchronized void addRoleInheritance(String parent, String child) throws SecurityException {
        RoleRec p = role(parent);
        RoleRec c = role(child);
        if (c.parents.contains(p.name)) {
            throw new UpdateException(ErrorIds.HIER_REL_EXIST, "Role " + child + " already inherits " + parent);
        }
        if (closure(set(p.name), this::roleParents).contains(c.name)) {
            throw new UpdateException(ErrorIds.HIER_REL_CYCLIC, "Role " + child + " cannot inherit " + parent);
        }
        c.parents.add(p.name);
        p.children.add(c.name);
        save();
    }

    synchronized void deleteRoleInheritance(String parent, String child) throws SecurityException {
        RoleRec p = role(parent);
        RoleRec c = role(child);
        if (!c.parents.remove(p.name)) {
            throw new UpdateException(ErrorIds.HIER_REL_NOT_EXIST, "Role " + child + " does not inherit " + parent);
        }
        p.children.remove(c.name);
        save();
    }

    synchronized List<UserRole> assignedRoles(String userId) {
        List<UserRole> assigned = new ArrayList<>();
        for (RoleRec rec : roles.values()) {
            if (rec.users.containsKey(k(userId))) {
                assigned.add(new UserRole(userId, rec.name));
            }
        }
        return assigned;
    }

    /** DNs of the users assigned the role or one of its descendants. */
    synchronized Set<String> authorizedUserDns(String roleName) throws SecurityException {
        role(roleName);
        Set<String> dns = names();
        for (String name : closure(set(roleName), this::roleChildren)) {
            dns.addAll(roles.get(k(name)).users.values());
        }
        return dns;
    }

    synchronized Set<String> descendantRoles(Set<String> names) {
        Set<String> known = names();
        for (String name : names) {
            if (roles.containsKey(k(name))) {
                known.add(roles.get(k(name)).name);
            }
        }
        return closure(known, this::roleChildren);
    }

    // ---------------------------------------------------------------- groups

    synchronized Group addGroup(Group group) throws SecurityException {
        if (groups.containsKey(k(group.getName()))) {
            throw new CreateException(ErrorIds.GROUP_ADD_FAILED, "Group " + group.getName() + " exists",
                new LdapEntryAlreadyExistsException("Group " + group.getName() + " exists"));
        }
        GroupRec rec = new GroupRec();
        rec.name = group.getName();
        rec.description = group.getDescription();
        rec.protocol = group.getProtocol();
        rec.props.putAll(group.getProperties());
        rec.members.addAll(group.getMembers());
        rec.gidNumber = String.valueOf(++lastGidNumber);
        rec.created = rec.modified = System.currentTimeMillis();
        groups.put(k(rec.name), rec);
        save();
        return toGroup(rec);
    }

    synchronized Group updateGroup(Group group) throws SecurityException {
        GroupRec rec = group(group.getName());
        if (group.getDescription() != null) {
            rec.description = group.getDescription();
        }
        if (group.getProtocol() != null) {
            rec.protocol = group.getProtocol();
        }
        rec.props.putAll(group.getProperties());
        rec.modified = System.currentTimeMillis();
        save();
        return toGroup(rec);
    }

    synchronized Group deleteGroup(String name) throws SecurityException {
        GroupRec rec = group(name);
        Group deleted = toGroup(rec);
        for (String parent : rec.parents) {
            groups.get(k(parent)).children.remove(rec.name);
        }
        for (String child : rec.children) {
            groups.get(k(child)).parents.remove(rec.name);
        }
        for (RoleRec role : roles.values()) {
            role.groups.remove(k(rec.name));
        }
        for (PermRec perm : allPerms()) {
            perm.groups.remove(rec.name);
            perm.heritableGroups.remove(rec.name);
            perm.grantableGroups.remove(rec.name);
        }
        groups.remove(k(name));
        save();
        return deleted;
    }

    synchronized Group readGroup(String name) throws SecurityException {
        return toGroup(group(name));
    }

    synchronized List<Group> findGroups(String prefix) {
        List<Group> found = new ArrayList<>();
        for (GroupRec rec : groups.values()) {
            if (startsWith(rec.name, prefix)) {
                found.add(toGroup(rec));
            }
        }
        return found;
    }

    synchronized List<Group> groupsOf(String userId) {
        List<Group> found = new ArrayList<>();
        for (GroupRec rec : groups.values()) {
            if (isMember(rec, userId)) {
                found.add(toGroup(rec));
            }
        }
        return found;
    }

    synchronized Group assignMember(String groupName, String userId, String userDn) throws SecurityException {
        GroupRec rec = group(groupName);
        if (isMember(rec, userId)) {
            throw new UpdateException(ErrorIds.GROUP_MEMBER_EXIST, "User " + userId + " is a member of " + groupName);
        }
        rec.members.add(userDn);
        rec.modified = System.currentTimeMillis();
        save();
        return toGroup(rec);
    }

    synchronized Group deassignMember(String groupName, String userId) throws SecurityException {
        GroupRec rec = group(groupName);
        if (!rec.members.removeIf(member -> userId.equalsIgnoreCase(uidOf(member)))) {
            throw new UpdateException(ErrorIds.GROUP_MEMBER_NOT_EXIST, "User " + userId + " is not a member of "
                + groupName);
        }
        rec.modified = System.currentTimeMillis();
        save();
        return toGroup(rec);
    }

    synchronized void addGroupInheritance(String parent, String child) throws SecurityException {
        GroupRec p = group(parent);
        GroupRec c = group(child);
        if (c.parents.contains(p.name)) {
            throw new UpdateException(ErrorIds.HIER_REL_EXIST, "Group " + child + " already inherits " + parent);
        }
        if (groupAncestors(set(p.name)).contains(c.name)) {
            throw new UpdateException(ErrorIds.HIER_REL_CYCLIC, "Group " + child + " cannot inherit " + parent);
        }
        c.parents.add(p.name);
        p.children.add(c.name);
        save();
    }

    synchronized void deleteGroupInheritance(String parent, String child) throws SecurityException {
        GroupRec p = group(parent);
        GroupRec c = group(child);
        if (!c.parents.remove(p.name)) {
            throw new UpdateException(ErrorIds.HIER_REL_NOT_EXIST, "Group " + child + " does not inherit " + parent);
        }
        p.children.remove(c.name);
        save();
    }

    synchronized void addOwner(String groupName, String userId, String userDn) throws SecurityException {
        GroupRec rec = group(groupName);
        if (rec.owners.containsKey(k(userId))) {
            throw new UpdateException(ErrorIds.GROUP_OWNER_EXIST, "User " + userId + " owns " + groupName);
        }
        rec.owners.put(k(userId), userDn);
        save();
    }

    synchronized void removeOwner(String groupName, String userId) throws SecurityException {
        if (group(groupName).owners.remove(k(userId)) == null) {
            throw new UpdateException(ErrorIds.GROUP_OWNER_NOT_EXIST, "User " + userId + " does not own " + groupName);
        }
        save();
    }

    synchronized Set<String> findOwners(String groupName, boolean inheritance) throws SecurityException {
        GroupRec rec = group(groupName);
        Set<String> owners = names();
        for (String name : inheritance ? groupAncestors(set(rec.name)) : set(rec.name)) {
            for (String dn : groups.get(k(name)).owners.values()) {
                owners.add(uidOf(dn));
            }
        }
        return owners;
    }

    synchronized Set<String> ownedGroups(String userId, boolean inheritance) {
        Set<String> owned = names();
        for (GroupRec rec : groups.values()) {
            if (rec.owners.containsKey(k(userId))) {
                owned.add(rec.name);
            }
        }
        return inheritance ? groupDescendants(owned) : owned;
    }

    synchronized Set<String> assignedUsers(String groupName) throws SecurityException {
        Set<String> users = names();
        for (String member : group(groupName).members) {
            String uid = uidOf(member);
            if (uid != null) {
                users.add(uid);
            }
        }
        return users;
    }

    /** Members of the group and of its descendant groups. */
    synchronized Set<String> authorizedUsers(String groupName) throws SecurityException {
        Set<String> users = names();
        for (String name : groupDescendants(set(group(groupName).name))) {
            users.addAll(assignedUsers(name));
        }
        return users;
    }

    /** Groups assigned the role or a descendant role, and the descendants of those assigned heritably. */
    synchronized Set<String> authorizedGroups(String roleName) throws SecurityException {
        role(roleName);
        Set<String> found = names();
        for (String name : closure(set(roleName), this::roleChildren)) {
            for (Map.Entry<String, Boolean> assigned : roles.get(k(name)).groups.entrySet()) {
                String group = groups.get(assigned.getKey()).name;
                found.addAll(assigned.getValue() ? groupDescendants(set(group)) : set(group));
            }
        }
        return found;
    }

    synchronized Set<String> descendantGroups(Set<String> names) {
        Set<String> known = names();
        for (String name : names) {
            if (groups.containsKey(k(name))) {
                known.add(groups.get(k(name)).name);
            }
        }
        return groupDescendants(known);
    }

    // ---------------------------------------------------------------- administrative roles

    synchronized AdminRole addAdminRole(AdminRole role) throws SecurityException {
        if (adminRoles.containsKey(k(role.getName()))) {
            throw new CreateException(ErrorIds.ARLE_ADD_FAILED_EXIST, "Administrative role " + role.getName() + " exists",
                new LdapEntryAlreadyExistsException("Administrative role " + role.getName() + " exists"));
        }
        AdminRoleRec rec = new AdminRoleRec();
        rec.name = role.getName();
        rec.created = System.currentTimeMillis();
        adminRoles.put(k(rec.name), rec);
        return updateAdminRole(role);
    }

    synchronized AdminRole updateAdminRole(AdminRole role) throws SecurityException {
        AdminRoleRec rec = adminRole(role.getName());
        if (role.getDescription() != null) {
            rec.description = role.getDescription();
        }
        if (role.getOsUSet() != null) {
            rec.osU = names(role.getOsUSet());
        }
        if (role.getOsPSet() != null) {
            rec.osP = names(role.getOsPSet());
        }
        rec.modified = System.currentTimeMillis();
        save();
        return toAdminRole(rec);
    }

    synchronized void deleteAdminRole(String name) throws SecurityException {
        AdminRoleRec rec = adminRole(name);
        for (PermRec perm : adminPerms.values()) {
            perm.roles.remove(rec.name);
        }
        adminRoles.remove(k(name));
        save();
    }

    synchronized AdminRole readAdminRole(String name) throws SecurityException {
        return toAdminRole(adminRole(name));
    }

    synchronized List<AdminRole> findAdminRoles(String prefix) {
        List<AdminRole> found = new ArrayList<>();
        for (AdminRoleRec rec : adminRoles.values()) {
            if (startsWith(rec.name, prefix)) {
                found.add(toAdminRole(rec));
            }
        }
        return found;
    }

    /** Grants an administrative permission (created on first grant) to an administrative role or a user. */
    synchronized void grantAdmin(Permission perm, Kind kind, String name) throws SecurityException {
        if (kind == Kind.ROLE) {
            name = adminRole(name).name;
        }
        PermRec rec = adminPerms.computeIfAbsent(adminKey(perm), key -> {
            PermRec created = new PermRec();
            created.op = perm.getOpName();
            created.adminPath = new ArrayList<>(perm.getObjName());
            return created;
        });
        Set<String> holders = kind == Kind.ROLE ? rec.roles : rec.users;
        if (!holders.add(name)) {
            throw new UpdateException(kind == Kind.ROLE ? ErrorIds.PERM_ROLE_EXIST : ErrorIds.PERM_USER_EXIST,
                perm + " already granted to " + name);
        }
        save();
    }

    synchronized void revokeAdmin(Permission perm, Kind kind, String name) throws SecurityException {
        PermRec rec = adminPerms.get(adminKey(perm));
        if (rec == null) {
            throw new FinderException(ErrorIds.PERM_OP_NOT_FOUND, perm + " not found",
                new LdapNoSuchObjectException(perm + " not found"));
        }
        if (!(kind == Kind.ROLE ? rec.roles : rec.users).remove(name)) {
            throw new UpdateException(kind == Kind.ROLE ? ErrorIds.PERM_ROLE_NOT_EXIST : ErrorIds.PERM_USER_NOT_EXIST,
                perm + " not granted to " + name);
        }
        save();
    }

    synchronized List<Permission> adminRolePermissions(String roleName) throws SecurityException {
        AdminRoleRec role = adminRole(roleName);
        List<Permission> perms = new ArrayList<>();
        for (PermRec rec : adminPerms.values()) {
            if (rec.roles.contains(role.name)) {
                perms.add(toPermission(rec));
            }
        }
        return perms;
    }

    /**
     * Whether the user holds the administrative permission, directly or through one of the
     * administrative roles assigned to the user.
     */
    synchronized boolean checkAdmin(String userId, List<String> userAdminRoles, List<String> objName, String op) {
        PermRec rec = adminPerms.get(adminKey(objName, op));
        if (rec == null) {
            return false;
        }
        if (rec.users.contains(userId)) {
            return true;
        }
        for (String role : userAdminRoles) {
            if (rec.roles.contains(role)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- organization units

    synchronized OrgUnit addOu(OrgUnit ou) throws SecurityException {
        Map<String, OuRec> units = ous.get(ou.getType());
        if (units.containsKey(k(ou.getName()))) {
            throw new CreateException(ou.getType() == OrgUnit.Type.USER ? ErrorIds.ORG_ADD_FAILED_USER
                : ErrorIds.ORG_ADD_FAILED_PERM, "Organization unit " + ou.getName() + " exists",
                new LdapEntryAlreadyExistsException("Organization unit " + ou.getName() + " exists"));
        }
        OuRec rec = new OuRec();
        rec.name = ou.getName();
        rec.description = ou.getDescription();
        units.put(k(rec.name), rec);
        save();
        return toOu(rec, ou.getType());
    }

    synchronized void addOuInheritance(OrgUnit parent, OrgUnit child) throws SecurityException {
        OuRec p = ou(parent);
        OuRec c = ou(child);
        if (!c.parents.add(p.name)) {
            throw new UpdateException(ErrorIds.HIER_REL_EXIST, "Organization unit " + c.name + " already under " + p.name);
        }
        p.children.add(c.name);
        save();
    }

    synchronized List<OrgUnit> searchOus(OrgUnit.Type type, String prefix) {
        List<OrgUnit> found = new ArrayList<>();
        for (OuRec rec : ous.get(type).values()) {
            if (startsWith(rec.name, prefix)) {
                found.add(toOu(rec, type));
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- permissions

    /** Adds the object; an existing one is returned as it is. */
    synchronized PermObj addPermObj(PermObj obj) {
        String key = objKey(obj.getOu(), obj.getObjName());
        ObjRec rec = objects.get(key);
        if (rec == null) {
            rec = new ObjRec();
            rec.ou = obj.getOu();
            rec.path = new ArrayList<>(obj.getObjName());
            objects.put(key, rec);
            save();
        }
        return new PermObj(new ArrayList<>(rec.path), rec.ou);
    }

    synchronized void deletePermObj(PermObj obj) throws SecurityException {
        ObjRec rec = object(obj.getOu(), obj.getObjName());
        objects.remove(objKey(rec.ou, rec.path));
        save();
    }

    synchronized Permission addPermission(Permission perm) throws SecurityException {
        ObjRec obj = object(perm.getOu(), perm.getObjName());
        if (obj.ops.containsKey(k(perm.getOpName()))) {
            throw new CreateException(ErrorIds.PERM_DUPLICATE, perm + " exists",
                new LdapEntryAlreadyExistsException(perm + " exists"));
        }
        PermRec rec = new PermRec();
        rec.op = perm.getOpName();
        rec.obj = obj;
        obj.ops.put(k(rec.op), rec);
        save();
        return toPermission(rec);
    }

    synchronized void deletePermission(Permission perm) throws SecurityException {
        PermRec rec = perm(perm);
        rec.obj.ops.remove(k(rec.op));
        save();
    }

    synchronized Permission readPermission(Permission perm) throws SecurityException {
        return toPermission(perm(perm));
    }

    /** Grants an existing permission to a user, role or group (whose existence the caller checked). */
    synchronized void grant(Permission perm, Kind kind, String name) throws SecurityException {
        PermRec rec = perm(perm);
        if (kind == Kind.ROLE) {
            name = role(name).name;
        } else if (kind == Kind.GROUP) {
            name = group(name).name;
        }
        Set<String> holders = kind == Kind.USER ? rec.users : kind == Kind.ROLE ? rec.roles : rec.groups;
        Set<String> grantable = kind == Kind.USER ? rec.grantableUsers : kind == Kind.ROLE ? rec.grantableRoles
            : rec.grantableGroups;
        boolean heritable = kind == Kind.GROUP && perm.isHeritable();
        if (holders.contains(name) && grantable.contains(name) == perm.isGrantable()
            && rec.heritableGroups.contains(name) == heritable) {
            throw new UpdateException(kind == Kind.USER ? ErrorIds.PERM_USER_EXIST : kind == Kind.ROLE
                ? ErrorIds.PERM_ROLE_EXIST : ErrorIds.PERM_GROUP_EXIST, perm + " already granted to " + name);
        }
        holders.add(name);
        setMember(grantable, name, perm.isGrantable());
        if (kind == Kind.GROUP) {
            setMember(rec.heritableGroups, name, heritable);
        }
        save();
    }

    synchronized void revoke(Permission perm, Kind kind, String name) throws SecurityException {
        PermRec rec = perm(perm);
        Set<String> holders = kind == Kind.USER ? rec.users : kind == Kind.ROLE ? rec.roles : rec.groups;
        if (!holders.remove(name)) {
            throw new UpdateException(kind == Kind.USER ? ErrorIds.PERM_USER_NOT_EXIST : kind == Kind.ROLE
                ? ErrorIds.PERM_ROLE_NOT_EXIST : ErrorIds.PERM_GROUP_NOT_EXIST, perm + " not granted to " + name);
        }
        (kind == Kind.USER ? rec.grantableUsers : kind == Kind.ROLE ? rec.grantableRoles : rec.grantableGroups)
            .remove(name);
        if (kind == Kind.GROUP) {
            rec.heritableGroups.remove(name);
        }
        save();
    }

    /** Gives the object's path, and the paths of the objects below it, a new prefix (and component). */
    synchronized PermObj repath(PermObj obj, List<String> newPath, String newOu) throws SecurityException {
        ObjRec src = object(obj.getOu(), obj.getObjName());
        String ou = newOu != null ? newOu : src.ou;
        List<ObjRec> moving = new ArrayList<>();
        for (ObjRec rec : objects.values()) {
            if (k(rec.ou).equals(k(src.ou)) && startsWith(rec.path, src.path)) {
                moving.add(rec);
            }
        }
        for (ObjRec rec : moving) {
            String target = objKey(ou, concat(newPath, rec.path.subList(src.path.size(), rec.path.size())));
            if (objects.containsKey(target) && !moving.contains(objects.get(target))) {
                throw new UpdateException(ErrorIds.PERM_UPDATE_FAILED, "Permission object " + target + " exists",
                    new LdapEntryAlreadyExistsException("Permission object " + newPath + " exists"));
            }
        }
        for (ObjRec rec : moving) {
            objects.remove(objKey(rec.ou, rec.path));
        }
        for (ObjRec rec : moving) {
            rec.path = concat(newPath, rec.path.subList(src.path.size(), rec.path.size()));
            rec.ou = ou;
            objects.put(objKey(rec.ou, rec.path), rec);
        }
        save();
        return new PermObj(new ArrayList<>(src.path), src.ou);
    }

    /** Objects matching the component (any when empty), base path and scope, prefix and substring. */
    synchronized List<PermObj> findObjects(String ou, List<String> base, SearchScope scope, String prefix,
                                           String subString) {
        List<PermObj> found = new ArrayList<>();
        for (ObjRec rec : objects.values()) {
            if (matches(rec.ou, rec.path, ou, base, scope, prefix, subString)) {
                found.add(new PermObj(new ArrayList<>(rec.path), rec.ou));
            }
        }
        return found;
    }

    /** Permissions on matching objects, of the action when one is given, that pass the filter. */
    synchronized List<Permission> findPermissions(String ou, List<String> base, SearchScope scope, String prefix,
                                                  String subString, String action, Predicate<Permission> filter) {
        List<Permission> found = new ArrayList<>();
        for (ObjRec obj : objects.values()) {
            if (matches(obj.ou, obj.path, ou, base, scope, prefix, subString)) {
                for (PermRec rec : obj.ops.values()) {
                    Permission perm = toPermission(rec);
                    if ((action == null || action.isEmpty() || action.equalsIgnoreCase(rec.op)) && filter.test(perm)) {
                        found.add(perm);
                    }
                }
            }
        }
        return found;
    }

    /**
     * Whether the user holds the permission: granted to the user, to a role the user has (assigned
     * to the user or to one of the user's groups, or heritably to an ancestor of one, with the
     * parents of these roles), to one of the user's groups, or heritably to an ancestor of one.
     */
    synchronized boolean userHolds(String userId, Permission perm) {
        Set<String> direct = names();
        for (GroupRec rec : groups.values()) {
            if (isMember(rec, userId)) {
                direct.add(rec.name);
            }
        }
        Set<String> userRoles = names();
        for (RoleRec rec : roles.values()) {
            if (rec.users.containsKey(k(userId))) {
                userRoles.add(rec.name);
            }
        }
        return holds(perm, userId, direct, userRoles);
    }

    /** Whether the group holds the permission (directly, or also by inheritance when asked). */
    synchronized boolean groupHolds(String groupName, Permission perm, boolean inheritance) {
        if (!inheritance) {
            return perm.getGroups().contains(groupName);
        }
        return holds(perm, null, set(groupName), names());
    }

    /** Whether the role holds the permission (directly, or also through its ancestors when asked). */
    synchronized boolean roleHolds(String roleName, Permission perm, boolean inheritance) {
        Set<String> holders = inheritance ? closure(set(roleName), this::roleParents) : set(roleName);
        return intersects(perm.getRoles(), holders);
    }

    private boolean holds(Permission perm, String userId, Set<String> directGroups, Set<String> assignedRoles) {
        if (userId != null && perm.getUsers().contains(userId)) {
            return true;
        }
        if (intersects(perm.getGroups(), directGroups)) {
            return true;
        }
        Set<String> effectiveRoles = names(assignedRoles);
        for (String group : directGroups) {
            for (String ancestor : groupAncestors(set(group))) {
                if (intersects(perm.getHeritableGroups(), set(ancestor))) {
                    return true;
                }
                for (RoleRec role : roles.values()) {
                    Boolean heritable = role.groups.get(k(ancestor));
                    if (heritable != null && (heritable || ancestor.equalsIgnoreCase(group))) {
                        effectiveRoles.add(role.name);
                    }
                }
            }
        }
        return intersects(perm.getRoles(), closure(effectiveRoles, this::roleParents));
    }

    // ---------------------------------------------------------------- quotas

    synchronized Quota createQuota(Quota quota) throws SecurityException {
        QuotaRec rec = quotas.get(quotaKey(quota.getComponent(), quota.getDataSource()));
        if (rec != null && rec.props != null) {
            throw new CreateException(ErrorIds.QUOTA_ADD_FAILED, quota + " exists",
                new LdapEntryAlreadyExistsException(quota + " exists"));
        }
        List<String> path = quota.getDataSource();
        for (int i = 1; i <= path.size(); i++) {
            quotas.computeIfAbsent(quotaKey(quota.getComponent(), path.subList(0, i)), key -> new QuotaRec());
            QuotaRec node = quotas.get(quotaKey(quota.getComponent(), path.subList(0, i)));
            if (node.path == null) {
                node.component = quota.getComponent();
                node.path = new ArrayList<>(path.subList(0, i));
            }
        }
        rec = quotas.get(quotaKey(quota.getComponent(), path));
        // a quota added without properties is found like any other; only the nodes above a
        // quota's path and cleared quotas are empty
        rec.props = quota.getProperties() != null ? quota.getProperties() : "{}";
        save();
        return toQuota(rec);
    }

    synchronized Quota updateQuota(Quota quota) throws SecurityException {
        QuotaRec rec = quota(quota);
        rec.props = quota.getProperties();
        save();
        return toQuota(rec);
    }

    /** Deletes the quota and those below its path. */
    synchronized void deleteQuota(Quota quota) throws SecurityException {
        QuotaRec rec = quota(quota);
        quotas.values().removeIf(other -> k(other.component).equals(k(rec.component)) && startsWith(other.path, rec.path));
        save();
    }

    synchronized void clearQuota(Quota quota) throws SecurityException {
        quota(quota).props = null;
        save();
    }

    synchronized Quota readQuota(Quota quota) throws SecurityException {
        return toQuota(quota(quota));
    }

    synchronized List<Quota> findQuotas(String component, List<String> base, SearchScope scope, String prefix,
                                        String subString, boolean allowEmpty) {
        List<Quota> found = new ArrayList<>();
        for (QuotaRec rec : quotas.values()) {
            if ((allowEmpty || rec.props != null)
                && matches(rec.component, rec.path, component, base, scope, prefix, subString)) {
                found.add(toQuota(rec));
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- users

    /** Removes every assignment, ownership and grant of a deleted user. */
    synchronized void forgetUser(String userId) {
        for (RoleRec rec : roles.values()) {
            rec.users.remove(k(userId));
        }
        for (GroupRec rec : groups.values()) {
            rec.members.removeIf(member -> userId.equalsIgnoreCase(uidOf(member)));
            rec.owners.remove(k(userId));
        }
        for (PermRec rec : allPerms()) {
            rec.users.remove(userId);
            rec.grantableUsers.remove(userId);
        }
        for (PermRec rec : adminPerms.values()) {
            rec.users.remove(userId);
        }
        save();
    }

    // ---------------------------------------------------------------- the directory entry

    @SuppressWarnings("unchecked")
    private void load() {
        LdapConnectionProvider provider = LdapConnectionProvider.getInstance();
        LdapConnection connection = null;
        try {
            connection = provider.getAdminConnection();
            Entry entry = connection.lookup(stateDn, DATA);
            stored = entry != null;
            if (stored) {
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(entry.get(DATA).getBytes()))) {
                    Object[] data = (Object[]) in.readObject();
                    roles.putAll((Map<String, RoleRec>) data[0]);
                    groups.putAll((Map<String, GroupRec>) data[1]);
                    adminRoles.putAll((Map<String, AdminRoleRec>) data[2]);
                    ous.putAll((Map<OrgUnit.Type, Map<String, OuRec>>) data[3]);
                    objects.putAll((Map<String, ObjRec>) data[4]);
                    adminPerms.putAll((Map<String, PermRec>) data[5]);
                    quotas.putAll((Map<String, QuotaRec>) data[6]);
                    lastGidNumber = (Integer) data[7];
                }
            }
        } catch (LdapException | IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read the RBAC state from " + stateDn, e);
        } finally {
            provider.closeAdminConnection(connection);
        }
    }

    private void save() {
        LdapConnectionProvider provider = LdapConnectionProvider.getInstance();
        LdapConnection connection = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(new Object[] {roles, groups, adminRoles, ous, objects, adminPerms, quotas, lastGidNumber});
            }
            connection = provider.getAdminConnection();
            if (stored) {
                connection.modify(stateDn, new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE, DATA,
                    bytes.toByteArray()));
            } else {
                Entry entry = new DefaultEntry(stateDn);
                entry.add("objectClass", "top", "javaContainer", "javaObject", "javaSerializedObject");
                entry.add("cn", "rbac");
                entry.add("javaClassName", Object[].class.getName());
                entry.add(DATA, bytes.toByteArray());
                connection.add(entry);
                stored = true;
            }
        } catch (LdapException | IOException e) {
            throw new IllegalStateException("Cannot write the RBAC state to " + stateDn, e);
        } finally {
            provider.closeAdminConnection(connection);
        }
    }

    // ---------------------------------------------------------------- helpers

    private RoleRec role(String name) throws FinderException {
        RoleRec rec = roles.get(k(name));
        if (rec == null) {
            throw new FinderException(ErrorIds.ROLE_NOT_FOUND, "Role " + name + " not found",
                new LdapNoSuchObjectException("Role " + name + " not found"));
        }
        return rec;
    }

    private GroupRec group(String name) throws FinderException {
        GroupRec rec = groups.get(k(name));
        if (rec == null) {
            throw new FinderException(ErrorIds.GROUP_NOT_FOUND, "Group " + name + " not found",
                new LdapNoSuchObjectException("Group " + name + " not found"));
        }
        return rec;
    }

    private AdminRoleRec adminRole(String name) throws FinderException {
        AdminRoleRec rec = adminRoles.get(k(name));
        if (rec == null) {
            throw new FinderException(ErrorIds.ARLE_NOT_FOUND, "Administrative role " + name + " not found",
                new LdapNoSuchObjectException("Administrative role " + name + " not found"));
        }
        return rec;
    }

    private OuRec ou(OrgUnit ou) throws FinderException {
        OuRec rec = ous.get(ou.getType()).get(k(ou.getName()));
        if (rec == null) {
            throw new FinderException(ou.getType() == OrgUnit.Type.USER ? ErrorIds.ORG_NOT_FOUND_USER
                : ErrorIds.ORG_NOT_FOUND_PERM, "Organization unit " + ou.getName() + " not found");
        }
        return rec;
    }

    /** The object at the path, in the given component or (none given) in any. */
    private ObjRec object(String ou, List<String> path) throws FinderException {
        if (path != null) {
            if (ou != null) {
                ObjRec rec = objects.get(objKey(ou, path));
                if (rec != null) {
                    return rec;
                }
            } else {
                for (ObjRec rec : objects.values()) {
                    if (rec.path.equals(path)) {
                        return rec;
                    }
                }
            }
        }
        throw new FinderException(ErrorIds.PERM_OBJ_NOT_FOUND, "Permission object " + ou + " " + path + " not found",
            new LdapNoSuchObjectException("Permission object " + path + " not found"));
    }

    private PermRec perm(Permission perm) throws FinderException {
        try {
            PermRec rec = object(perm.getOu(), perm.getObjName()).ops.get(k(perm.getOpName()));
            if (rec != null) {
                return rec;
            }
        } catch (FinderException e) {
            // reported as a missing permission below
        }
        throw new FinderException(ErrorIds.PERM_OP_NOT_FOUND, perm + " not found",
            new LdapNoSuchObjectException(perm + " not found"));
    }

    private QuotaRec quota(Quota quota) throws FinderException {
        QuotaRec rec = quotas.get(quotaKey(quota.getComponent(), quota.getDataSource()));
        if (rec == null) {
            throw new FinderException(ErrorIds.QUOTA_NOT_FOUND, quota + " not found",
                new LdapNoSuchObjectException(quota + " not found"));
        }
        return rec;
    }

    private List<PermRec> allPerms() {
        List<PermRec> all = new ArrayList<>();
        for (ObjRec obj : objects.values()) {
            all.addAll(obj.ops.values());
        }
        return all;
    }

    private Set<String> groupAncestors(Set<String> start) {
        return closure(start, this::groupParents);
    }

    private Set<String> groupDescendants(Set<String> start) {
        return closure(start, this::groupChildren);
    }

    private Set<String> roleParents(String name) {
        RoleRec rec = roles.get(k(name));
        return rec == null ? names() : rec.parents;
    }

    private Set<String> roleChildren(String name) {
        RoleRec rec = roles.get(k(name));
        return rec == null ? names() : rec.children;
    }

    private Set<String> groupParents(String name) {
        GroupRec rec = groups.get(k(name));
        return rec == null ? names() : rec.parents;
    }

    private Set<String> groupChildren(String name) {
        GroupRec rec = groups.get(k(name));
        return rec == null ? names() : rec.children;
    }

    private interface Edges {
        Set<String> of(String name);
    }

    /** The names and everything reachable from them along the edges. */
    private static Set<String> closure(Set<String> start, Edges edges) {
        Set<String> seen = names(start);
        Deque<String> todo = new ArrayDeque<>(start);
        while (!todo.isEmpty()) {
            for (String next : edges.of(todo.pop())) {
                if (seen.add(next)) {
                    todo.push(next);
                }
            }
        }
        return seen;
    }

    private static boolean matches(String ou, List<String> path, String wantedOu, List<String> base, SearchScope scope,
                                   String prefix, String subString) {
        if (wantedOu != null && !wantedOu.isEmpty() && !wantedOu.equalsIgnoreCase(ou)) {
            return false;
        }
        List<String> from = base == null ? new ArrayList<>() : base;
        if (!startsWith(path, from)) {
            return false;
        }
        SearchScope in = scope == null ? SearchScope.SUBTREE : scope;
        if (in == SearchScope.OBJECT && path.size() != from.size()
            || in == SearchScope.ONELEVEL && path.size() != from.size() + 1) {
            return false;
        }
        String last = path.isEmpty() ? "" : path.get(path.size() - 1).toLowerCase(Locale.ROOT);
        return (prefix == null || last.startsWith(prefix.toLowerCase(Locale.ROOT)))
            && (subString == null || last.contains(subString.toLowerCase(Locale.ROOT)));
    }

    private boolean isMember(GroupRec rec, String userId) {
        for (String member : rec.members) {
            if (userId.equalsIgnoreCase(uidOf(member))) {
                return true;
            }
        }
        return false;
    }

    /** The uid of a member DN, or the value itself when it is not a DN; null for an empty value. */
    static String uidOf(String member) {
        if (member == null || member.isEmpty()) {
            return null;
        }
        if (!member.contains("=")) {
            return member;
        }
        try {
            Dn dn = new Dn(member);
            return "uid".equalsIgnoreCase(dn.getRdn().getType()) ? dn.getRdn().getValue() : null;
        } catch (LdapInvalidDnException e) {
            return null;
        }
    }

    private Role toRole(RoleRec rec) {
        Role role = new Role(rec.name);
        role.setDescription(rec.description);
        for (String key : rec.props.stringPropertyNames()) {
            role.addProperty(key, rec.props.getProperty(key));
        }
        role.getOccupants().addAll(rec.users.values());
        for (String group : rec.groups.keySet()) {
            role.getGroups().add("cn=" + groups.get(group).name + "," + groupBase);
        }
        role.getParents().addAll(rec.parents);
        role.getChildren().addAll(rec.children);
        role.setCreateTime(time(rec.created));
        role.setModifyTime(time(rec.modified));
        return role;
    }

    private Group toGroup(GroupRec rec) {
        Group group = new Group(rec.name);
        group.setDescription(rec.description);
        group.setProtocol(rec.protocol);
        group.setGidNumber(rec.gidNumber);
        for (String key : rec.props.stringPropertyNames()) {
            group.addProperty(key, rec.props.getProperty(key));
        }
        group.getMembers().addAll(rec.members);
        group.getOwners().addAll(rec.owners.values());
        for (RoleRec role : roles.values()) {
            Boolean heritable = role.groups.get(k(rec.name));
            if (heritable != null) {
                group.getRoles().add(role.name);
                if (heritable) {
                    group.getHeritableRoles().add(role.name);
                }
            }
        }
        group.getParents().addAll(rec.parents);
        group.getChildren().addAll(rec.children);
        group.setCreateTime(time(rec.created));
        group.setModifyTime(time(rec.modified));
        return group;
    }

    private static AdminRole toAdminRole(AdminRoleRec rec) {
        AdminRole role = new AdminRole(rec.name);
        role.setDescription(rec.description);
        role.setOsUSet(names(rec.osU));
        role.setOsPSet(names(rec.osP));
        role.setCreateTime(time(rec.created));
        role.setModifyTime(time(rec.modified));
        return role;
    }

    private static OrgUnit toOu(OuRec rec, OrgUnit.Type type) {
        OrgUnit ou = new OrgUnit(rec.name, type);
        ou.setDescription(rec.description);
        ou.getParents().addAll(rec.parents);
        ou.getChildren().addAll(rec.children);
        return ou;
    }

    private static Permission toPermission(PermRec rec) {
        Permission perm = new Permission(new ArrayList<>(rec.obj != null ? rec.obj.path : rec.adminPath), rec.op,
            rec.obj == null);
        perm.setOu(rec.obj != null ? rec.obj.ou : null);
        perm.getUsers().addAll(rec.users);
        perm.getRoles().addAll(rec.roles);
        perm.getGroups().addAll(rec.groups);
        perm.getHeritableGroups().addAll(rec.heritableGroups);
        perm.getGrantableUsers().addAll(rec.grantableUsers);
        perm.getGrantableRoles().addAll(rec.grantableRoles);
        perm.getGrantableGroups().addAll(rec.grantableGroups);
        return perm;
    }

    private static Quota toQuota(QuotaRec rec) {
        Quota quota = new Quota(new ArrayList<>(rec.path), rec.component);
        quota.setProperties(rec.props);
        return quota;
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String k(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    private static String objKey(String ou, List<String> path) {
        return k(ou) + '\u0000' + String.join("\u0001", path);
    }

    private static String quotaKey(String component, List<String> path) {
        return objKey(component, path);
    }

    private static String adminKey(Permission perm) {
        return adminKey(perm.getObjName(), perm.getOpName());
    }

    private static String adminKey(List<String> objName, String op) {
        return String.join("\u0001", objName) + '\u0000' + k(op);
    }

    private static boolean startsWith(String name, String prefix) {
        return prefix == null || name.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT));
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    private static List<String> concat(List<String> head, List<String> tail) {
        List<String> path = new ArrayList<>(head);
        path.addAll(tail);
        return path;
    }

    private static boolean intersects(Set<String> a, Collection<String> b) {
        for (String name : b) {
            if (a.contains(name)) {
                return true;
            }
        }
        return false;
    }

    private static void setMember(Set<String> set, String name, boolean member) {
        if (member) {
            set.add(name);
        } else {
            set.remove(name);
        }
    }

    private static Set<String> names() {
        return new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    }

    private static Set<String> names(Collection<String> from) {
        Set<String> set = names();
        set.addAll(from);
        return set;
    }

    private static Set<String> set(String name) {
        Set<String> set = names();
        set.add(name);
        return set;
    }
}
