/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.impl;

import java.util.List;
import java.util.Set;

import org.apache.directory.fortress.core.GroupMgr;
import org.apache.directory.fortress.core.SecurityException;
import org.apache.directory.fortress.core.impl.params.PrincFilterParams;
import org.apache.directory.fortress.core.model.Group;
import org.apache.directory.fortress.core.model.Role;
import org.apache.directory.fortress.core.model.Session;
import org.apache.directory.fortress.core.model.User;

/**
 * Groups in the RBAC state, with members and owners that are directory users. Administrative
 * operation names are the method names.
 */
public class GroupMgrImpl extends Manageable implements GroupMgr {
    /**
     * Unlike Fortress, which keeps groups as entries in an LDAP directory, each method of this
     * stub that changes or reads groups works on the shared in-memory state from RbacState.get(),
     * after calling assertAdmin with its operation name.
     */
    public GroupMgrImpl(Session session) {
        super(session);
    }

    @Override
    public Group add(Group group) throws SecurityException {
        assertAdmin("add");
        return RbacState.get().addGroup(group);
    }

    @Override
    public Group update(Group group) throws SecurityException {
        assertAdmin("update");
        return RbacState.get().updateGroup(group);
    }

    @Override
    public Group delete(Group group) throws SecurityException {
        assertAdmin("delete");
        return RbacState.get().deleteGroup(group.getName());
    }

    @Override
    public Group read(Group group) throws SecurityException {
        assertAdmin("read");
        return RbacState.get().readGroup(group.getName());
    }

    @Override
    public List<Group> find(User user) throws SecurityException {
        assertAdmin("find");
        return RbacState.get().groupsOf(AdminMgrImpl.existingUser(user.getUserId(), null).getUserId());
    }

    @Override
    public List<Group> find(Group group, PrincFilterParams params) throws SecurityException {
        assertAdmin("find");
        return Paging.page(RbacState.get().findGroups(group.getName()), Group::getName, params.isSorting(),
            params.getPageSize(), params.getPagingCookie(), params::setPagingCookie);
    }

    @Override
    public Group assign(Group group, String member) throws SecurityException {
        assertAdmin("assign");
        User user = AdminMgrImpl.existingUser(member, null);
        return RbacState.get().assignMember(group.getName(), user.getUserId(), AdminMgrImpl.userDn(user));
    }

    @Override
    public Group deassign(Group group, String member) throws SecurityException {
        assertAdmin("deassign");
        return RbacState.get().deassignMember(group.getName(), member);
    }

    @Override
    public void addInheritance(Group parent, Group child) throws SecurityException {
        assertAdmin("addInheritance");
        RbacState.get().addGroupInheritance(parent.getName(), child.getName());
    }

    @Override
    public void deleteInheritance(Group parent, Group child) throws SecurityException {
        assertAdmin("deleteInheritance");
        RbacState.get().deleteGroupInheritance(parent.getName(), child.getName());
    }

    @Override
    public void addOwner(Group group, String owner) throws SecurityException {
        assertAdmin("addOwner");
        User user = AdminMgrImpl.existingUser(owner, null);
        RbacState.get().addOwner(group.getName(), user.getUserId(), AdminMgrImpl.userDn(user));
    }

    @Override
    public void removeOwner(Group group, String owner) throws SecurityException {
        assertAdmin("removeOwner");
        RbacState.get().removeOwner(group.getName(), owner);
    }

    @Override
    public Set<String> findOwners(Group group, boolean inheritance) throws SecurityException {
        assertAdmin("findOwners");
        return RbacState.get().findOwners(group.getName(), inheritance);
    }

    @Override
    public Set<String> findOwnedGroups(User user) throws SecurityException {
        return findOwnedGroups(user, false);
    }

    @Override
    public Set<String> findOwnedGroups(User user, boolean inheritance) throws SecurityException {
        assertAdmin("findOwnedGroups");
        return RbacState.get().ownedGroups(user.getUserId(), inheritance);
    }

    @Override
    public Set<String> assignedUsers(Group group) throws SecurityException {
        assertAdmin("assignedUsers");
        return RbacState.get().assignedUsers(group.getName());
    }

    @Override
    public Set<String> authorizedUsers(Group group) throws SecurityException {
        assertAdmin("authorizedUsers");
        return RbacState.get().authorizedUsers(group.getName());
    }

    @Override
    public Set<String> authorizedGroups(Role role) throws SecurityException {
        assertAdmin("authorizedGroups");
        return RbacState.get().authorizedGroups(role.getName());
    }

    @Override
    public Set<String> getDescendantRoles(Set<String> roles) throws SecurityException {
        assertAdmin("getDescendantRoles");
        return RbacState.get().descendantRoles(roles);
    }

    @Override
    public Set<String> getDescendantGroups(Set<String> groups) throws SecurityException {
        assertAdmin("getDescendantGroups");
        return RbacState.get().descendantGroups(groups);
    }
}
