/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core;

import java.util.List;
import java.util.Set;

import org.apache.directory.fortress.core.impl.params.PrincFilterParams;
import org.apache.directory.fortress.core.model.Group;
import org.apache.directory.fortress.core.model.Role;
import org.apache.directory.fortress.core.model.User;

/**
 * Groups: members, hierarchy (a child group inherits what its parents hold heritably), owners.
 */
public interface GroupMgr {
    Group add(Group group) throws SecurityException;

    Group update(Group group) throws SecurityException;

    Group delete(Group group) throws SecurityException;

    Group read(Group group) throws SecurityException;

    /** The groups the user is a member of. */
    List<Group> find(User user) throws SecurityException;

    /** Groups whose name starts with the group's name, paged and sorted by the params. */
    List<Group> find(Group group, PrincFilterParams params) throws SecurityException;

    Group assign(Group group, String member) throws SecurityException;

    Group deassign(Group group, String member) throws SecurityException;

    void addInheritance(Group parent, Group child) throws SecurityException;

    void deleteInheritance(Group parent, Group child) throws SecurityException;

    void addOwner(Group group, String owner) throws SecurityException;

    void removeOwner(Group group, String owner) throws SecurityException;

    /** With inheritance, the owners of the group's ancestors count too. */
    Set<String> findOwners(Group group, boolean inheritance) throws SecurityException;

    Set<String> findOwnedGroups(User user) throws SecurityException;

    /** With inheritance, the descendants of the owned groups count too. */
    Set<String> findOwnedGroups(User user, boolean inheritance) throws SecurityException;

    /** The members' user ids. */
    Set<String> assignedUsers(Group group) throws SecurityException;

    /** The members of the group and of its descendant groups. */
    Set<String> authorizedUsers(Group group) throws SecurityException;

    /** The groups holding the role: assigned it (or a child role), or descending from a group assigned it heritably. */
    Set<String> authorizedGroups(Role role) throws SecurityException;

    /** The given roles and all their descendants. */
    Set<String> getDescendantRoles(Set<String> roles) throws SecurityException;

    /** The given groups and all their descendants. */
    Set<String> getDescendantGroups(Set<String> groups) throws SecurityException;
}
