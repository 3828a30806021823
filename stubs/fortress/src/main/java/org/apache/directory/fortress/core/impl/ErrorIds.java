/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.impl;

/**
 * The error ids of the exceptions the stand-in throws (those the callers compare among them).
 */
final class ErrorIds {
    static final int USER_SEARCH_FAILED = 1000;
    static final int USER_READ_FAILED = 1001;
    static final int USER_ADD_FAILED = 1002;
    static final int USER_UPDATE_FAILED = 1003;
    static final int USER_DELETE_FAILED = 1004;
    static final int USER_NOT_FOUND = 1005;
    static final int USER_PW_INVLD = 1013;
    static final int USER_PW_RESET = 1015;
    static final int USER_PW_LOCKED = 1016;
    static final int USER_PW_EXPIRED = 1017;
    static final int USER_PW_MOD_NOT_ALLOWED = 1018;
    static final int USER_PW_MUST_SUPPLY_OLD = 1019;
    static final int USER_PW_NSF_QUALITY = 1020;
    static final int USER_PW_TOO_SHORT = 1021;
    static final int USER_PW_TOO_YOUNG = 1022;
    static final int USER_PW_IN_HISTORY = 1023;
    static final int USER_PW_CHANGE_FAILED = 1026;
    static final int USER_SESS_NULL = 1030;
    static final int USER_ADMIN_NOT_AUTHORIZED = 1031;
    static final int USER_BIND_FAILED = 1037;
    static final int URLE_ASSIGN_EXIST = 2008;
    static final int URLE_ASSIGN_NOT_EXIST = 2009;
    static final int GROUP_ROLE_ASSIGN_EXIST = 2028;
    static final int GROUP_ROLE_ASSIGN_NOT_EXIST = 2029;
    static final int PERM_UPDATE_FAILED = 3004;
    static final int PERM_OP_NOT_FOUND = 3006;
    static final int PERM_OBJ_NOT_FOUND = 3007;
    static final int PERM_DUPLICATE = 3011;
    static final int PERM_ROLE_EXIST = 3015;
    static final int PERM_ROLE_NOT_EXIST = 3016;
    static final int PERM_USER_EXIST = 3017;
    static final int PERM_USER_NOT_EXIST = 3018;
    static final int PERM_GROUP_EXIST = 3030;
    static final int PERM_GROUP_NOT_EXIST = 3031;
    static final int PSWD_READ_FAILED = 4000;
    static final int PSWD_UPDATE_FAILED = 4002;
    static final int PSWD_NOT_FOUND = 4005;
    static final int ROLE_ADD_FAILED = 5002;
    static final int ROLE_NOT_FOUND = 5006;
    static final int HIER_REL_EXIST = 5059;
    static final int HIER_REL_NOT_EXIST = 5060;
    static final int HIER_REL_CYCLIC = 5064;
    static final int ORG_ADD_FAILED_USER = 8012;
    static final int ORG_NOT_FOUND_USER = 8017;
    static final int ORG_ADD_FAILED_PERM = 8062;
    static final int ORG_NOT_FOUND_PERM = 8067;
    static final int ARLE_NOT_FOUND = 9006;
    static final int ARLE_ASSIGN_EXIST = 9021;
    static final int ARLE_DEASSIGN_NOT_EXIST = 9023;
    static final int ARLE_ADD_FAILED_EXIST = 9029;
    static final int GROUP_ADD_FAILED = 10302;
    static final int GROUP_NOT_FOUND = 10307;
    static final int GROUP_MEMBER_EXIST = 10317;
    static final int GROUP_MEMBER_NOT_EXIST = 10318;
    static final int GROUP_OWNER_EXIST = 10319;
    static final int GROUP_OWNER_NOT_EXIST = 10320;
    static final int QUOTA_ADD_FAILED = 11100;
    static final int QUOTA_NOT_FOUND = 11103;

    private ErrorIds() {
    }
}
