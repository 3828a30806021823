/*
 * String constants for administrative privilege names, grouped by what they act on: users, roles,
 * groups and owners, admin roles, password policy, admin permissions, resources, permissions,
 * quotas, trust relations, domains, services, audit, policies and tokens. Each value is its
 * constant name in lower camel case, for example GET_PRINC_PERM holds getPrincPerm, and no two
 * values repeat. As static final String literals they are compile-time constants, usable in
 * annotation attributes and switch labels and copied into each class that reads them, so a changed
 * value only reaches callers once they are recompiled.
 */
package io.zennenex.guardian.core.constants;

public class AdminPriv {

    /**
     * RESET_PASSWORD, UPDATE_LOCK_STATE and GENERATE_KEYTAB are strings distinct from updateUser,
     * so a comparison against one never matches another.
     */
    public static final String ADD_USER = "addUser";
    public static final String READ_USER = "readUser";
    public static final String DELETE_USER = "deleteUser";
    public static final String UPDATE_USER = "updateUser";
    public static final String RESET_PASSWORD = "resetPassword";
    public static final String UPDATE_LOCK_STATE = "updateLockState";
    public static final String GENERATE_KEYTAB = "generateKeytab";
    /**
     * Removal is spelled deassign, in this group and in the group and admin role groups, so any
     * text matched against these values must use that spelling.
     */
    public static final String ADD_ROLE = "addRole";
    public static final String READ_ROLE = "readRole";
    public static final String DELETE_ROLE = "deleteRole";
    public static final String UPDATE_ROLE = "updateRole";
    public static final String ASSIGN_ROLE = "assignRole";
    public static final String DEASSIGN_ROLE = "deassignRole";
    public static final String ADD_GROUP = "addGroup";
    public static final String READ_GROUP = "readGroup";
    public static final String DELETE_GROUP = "deleteGroup";
    public static final String UPDATE_GROUP = "updateGroup";
    public static final String ASSIGN_GROUP = "assignGroup";
    public static final String DEASSIGN_GROUP = "deassignGroup";
    /**
     * Owner values sit with the group constants and use find rather than read for their two
     * queries.
     */
    public static final String ADD_OWNER = "addOwner";
    public static final String REMOVE_OWNER = "removeOwner";
    public static final String FIND_OWNERS = "findOwners";
    public static final String FIND_OWNED_GROUPS = "findOwnedGroups";
    /**
     * Admin role values mirror the role set exactly: add, read, delete, update, assign and
     * deassign.
     */
    public static final String ADD_ADMIN_ROLE = "addAdminRole";
    public static final String READ_ADMIN_ROLE = "readAdminRole";
    public static final String DELETE_ADMIN_ROLE = "deleteAdminRole";
    public static final String UPDATE_ADMIN_ROLE = "updateAdminRole";
    public static final String ASSIGN_ADMIN_ROLE = "assignAdminRole";
    public static final String DEASSIGN_ADMIN_ROLE = "deassignAdminRole";
    /**
     * Password policy has only read and update values.
     */
    public static final String READ_PWD_POLICY = "readPwdPolicy";
    public static final String UPDATE_PWD_POLICY = "updatePwdPolicy";
    /**
     * Admin permission values mirror the permission set below, with two queries keyed on admin
     * roles instead of principals.
     */
    public static final String ADD_ADMIN_PERM = "addAdminPerm";
    public static final String DELETE_ADMIN_PERM = "deleteAdminPerm";
    public static final String READ_ADMIN_PERM = "readAdminPerm";
    public static final String GRANT_ADMIN_PERM = "grantAdminPerm";
    public static final String REVOKE_ADMIN_PERM = "revokeAdminPerm";
    public static final String GET_AUTHORIZED_ADMIN_ROLE = "getAuthorizedAdminRole";
    public static final String GET_ADMIN_ROLE_PERM = "getAdminRolePerm";
    /**
     * Resource values follow the plain add, read, delete, update pattern.
     */
    public static final String ADD_RESOURCE = "addResource";
    public static final String READ_RESOURCE = "readResource";
    public static final String DELETE_RESOURCE = "deleteResource";
    public static final String UPDATE_RESOURCE = "updateResource";
    /**
     * Besides add, delete and read, permissions have grant and revoke plus two queries, one by
     * principal and one for authorized principals.
     */
    public static final String ADD_PERM = "addPerm";
    public static final String DELETE_PERM = "deletePerm";
    public static final String READ_PERM = "readPerm";
    public static final String GRANT_PERM = "grantPerm";
    public static final String REVOKE_PERM = "revokePerm";
    public static final String GET_PRINC_PERM = "getPrincPerm";
    public static final String GET_AUTHORIZED_PRINC = "getAuthorizedPrinc";
    /**
     * Quota values cover all four of add, delete, update and read.
     */
    public static final String ADD_QUOTA = "addQuota";
    public static final String DELETE_QUOTA = "deleteQuota";
    public static final String UPDATE_QUOTA = "updateQuota";
    public static final String READ_QUOTA = "readQuota";
    /**
     * Trust relation values have add, delete and read only.
     */
    public static final String ADD_TRUST_RELATION = "addTrustRelation";
    public static final String DELETE_TRUST_RELATION = "deleteTrustRelation";
    public static final String READ_TRUST_RELATION = "readTrustRelation";
    public static final String ADD_DOMAIN = "addDomain";
    public static final String DELETE_DOMAIN = "deleteDomain";
    public static final String UPDATE_DOMAIN = "updateDomain";
    public static final String ADD_SERVICE = "addService";
    public static final String DELETE_SERVICE = "deleteService";
    public static final String UPDATE_SERVICE = "updateService";
    public static final String READ_SERVICE = "readService";
    /**
     * Audit has one value for changing the level and one for reading records.
     */
    public static final String CHANGE_AUDIT_LEVEL = "changeAuditLevel";
    public static final String READ_AUDIT = "readAudit";

    /**
     * The policy and token groups stand apart after blank lines but follow the same camel-case
     * rule.
     */
    public static final String ADD_POLICY = "addPolicy";
    public static final String UPDATE_POLICY = "updatePolicy";
    public static final String DELETE_POLICY = "deletePolicy";
    public static final String READ_POLICY = "readPolicy";

    /**
     * Tokens use create rather than add, and FIND_TOKENS is a separate plural query beside
     * READ_TOKEN.
     */
    public static final String CREATE_TOKEN = "createToken";
    public static final String UPDATE_TOKEN = "updateToken";
    public static final String DELETE_TOKEN = "deleteToken";
    public static final String READ_TOKEN = "readToken";
    public static final String FIND_TOKENS = "findTokens";
}
