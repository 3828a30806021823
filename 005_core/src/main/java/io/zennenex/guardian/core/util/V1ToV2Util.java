/*
 * Converts v1 role, user, group, admin-role and password-policy objects into their v2 counterparts
 * through overloaded static toV2 methods, picked by the argument's declared type. Each method
 * returns null for a null input; otherwise it builds a new v2 object and copies fields one by one,
 * renaming some and turning string ids into longs. The methods share no state, so they can be
 * called in any order.
 */
package io.zennenex.guardian.core.util;

import io.zennenex.guardian.common.model.PwPolicyVo;
import io.zennenex.guardian.common.model.v2.AdminRoleVo;
import io.zennenex.guardian.common.model.v2.GroupVo;
import io.zennenex.guardian.common.model.v2.PwdPolicyVo;
import io.zennenex.guardian.common.model.v2.RoleVo;
import io.zennenex.guardian.common.model.v2.UserVo;

public class V1ToV2Util {
  /**
   * Throwing here blocks instantiation, including by reflection, because the class offers only
   * static conversions.
   */
  private V1ToV2Util() {
    throw new IllegalStateException("Utility class");
  }

  public static RoleVo toV2(io.zennenex.guardian.common.model.RoleVo roleVo) {
    if (roleVo == null) {
      return null;
    }

    // The role name goes in through the constructor; description, users and groups are then set
    // from the v1 getters.
    RoleVo roleVoV2 = new RoleVo(roleVo.getRoleName());
    roleVoV2.setRoleDescription(roleVo.getRoleDescription());
    roleVoV2.setUsers(roleVo.getUsers());
    roleVoV2.setGroups(roleVo.getGroups());

    return roleVoV2;
   }

  public static UserVo toV2(io.zennenex.guardian.common.model.UserVo userVo) {
    if (userVo == null) {
      return null;
    }

    UserVo userVoV2 = new UserVo();
    // The v1 getUserName feeds the v2 setUsername; the two names differ only in letter case.
    userVoV2.setUsername(userVo.getUserName());
    userVoV2.setFullName(userVo.getFullName());
    userVoV2.setUserEmail(userVo.getUserEmail());
    userVoV2.setUserDept(userVo.getUserDept());
    userVoV2.setUserDescription(userVo.getUserDescription());
    userVoV2.setUserLocked(userVo.isUserLocked());
    // In v1, uid and gid are strings, and in v2 they are longs. A null leaves the field unset,
    // while a non-numeric string such as "abc" makes Long.parseLong throw NumberFormatException
    // out of this method.
    if (null != userVo.getUidNumber()) {
      userVoV2.setUidNumber(Long.parseLong(userVo.getUidNumber()));
    }
    if (null != userVo.getGidNumber()) {
      userVoV2.setGidNumber(Long.parseLong(userVo.getGidNumber()));
    }
    userVoV2.setUserPassword(userVo.getUserPassword());
    userVoV2.setGroups(userVo.getGroups());
    userVoV2.setRoles(userVo.getRoles());

    return userVoV2;
  }

  public static GroupVo toV2(io.zennenex.guardian.common.model.GroupVo groupVo) {
    if (groupVo == null) {
      return null;
    }

    GroupVo groupVoV2 = new GroupVo(groupVo.getGroupName());
    groupVoV2.setGroupDescription(groupVo.getGroupDescription());
    // The gid follows the same rule as the user gid: "1001" becomes 1001L, and null leaves the
    // field unset.
    if (null != groupVo.getGidNumber()) {
      groupVoV2.setGidNumber(Long.parseLong(groupVo.getGidNumber()));
    }
    groupVoV2.setUsers(groupVo.getUsers());
    groupVoV2.setRoles(groupVo.getRoles());

    return groupVoV2;
  }

  public static AdminRoleVo toV2(io.zennenex.guardian.common.model.internal.AdminRoleVo adminRoleVo) {
    if (adminRoleVo == null) {
      return null;
    }
    AdminRoleVo adminRoleVoV2 = new AdminRoleVo(adminRoleVo.getRoleName());
    // The v1 role description fills the v2 field that is named for admin roles.
    adminRoleVoV2.setAdminRoleDescription(adminRoleVo.getRoleDescription());
    adminRoleVoV2.setUsers(adminRoleVo.getUsers());

    return adminRoleVoV2;
  }

  public static PwdPolicyVo toV2(PwPolicyVo pwPolicyVo) {
    if (pwPolicyVo == null) {
      return null;
    }

    PwdPolicyVo pwdPolicyVo = new PwdPolicyVo();
    pwdPolicyVo.setPwdMinAge(pwPolicyVo.getPwdMinAge());
    // Max age and expire warning are unboxed with intValue only when present, because calling it
    // on null would throw NullPointerException.
    if (null != pwPolicyVo.getPwdMaxAge()) {
      pwdPolicyVo.setPwdMaxAge(pwPolicyVo.getPwdMaxAge().intValue());
    }
    pwdPolicyVo.setPwdInHistory(pwPolicyVo.getPwdInHistory());
    pwdPolicyVo.setPwdInHistoryDuration(pwPolicyVo.getPwdInHistoryDuration());
    pwdPolicyVo.setPwdMinLength(pwPolicyVo.getPwdMinLength());
    if (null != pwPolicyVo.getPwdExpireWarning()) {
      pwdPolicyVo.setPwdExpireWarning(pwPolicyVo.getPwdExpireWarning().intValue());
    }
    // The v1 grace login limit is carried into the v2 field under its new name, grace authN limit.
    pwdPolicyVo.setPwdGraceAuthNLimit(pwPolicyVo.getPwdGraceLoginLimit());
    pwdPolicyVo.setPwdAllowUserChange(pwPolicyVo.getPwdAllowUserChange());
    pwdPolicyVo.setPwdLockoutDuration(pwPolicyVo.getPwdLockoutDuration());
    pwdPolicyVo.setPwdMaxFailure(pwPolicyVo.getPwdMaxFailure());
    pwdPolicyVo.setPwdFailureCountInterval(pwPolicyVo.getPwdFailureCountInterval());
    pwdPolicyVo.setPwdMinClasses(pwPolicyVo.getPwdMinClasses());

    return pwdPolicyVo;
  }
}
