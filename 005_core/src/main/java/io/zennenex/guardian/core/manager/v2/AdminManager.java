/*
 * Spring component that runs admin-role, admin-permission, role-assignment and password-policy
 * operations by handing each call to one of three DAOs. Methods tagged with RequireAdminPriv name
 * the privilege a caller needs. Methods tagged with SelfDefinedAuth check the privilege themselves
 * through AuthUtil, and skip that check when the read-everything setting from the Environment is
 * on. The public check and checkAny methods take no session: they only test whether a user holds
 * given permissions, and any DAO error counts as not held. Both password-policy methods work only
 * on the policy named "default" and convert it with fromPwdPolicy.
 */
package io.zennenex.guardian.core.manager.v2;

import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.v2.AdminPermVo;
import io.zennenex.guardian.common.model.v2.AdminRolePermVo;
import io.zennenex.guardian.common.model.v2.AdminRoleVo;
import io.zennenex.guardian.common.model.v2.PwdPolicyVo;
import io.zennenex.guardian.common.model.v2.SessionVo;
import io.zennenex.guardian.common.model.v2.UserAdminRoleVo;
import io.zennenex.guardian.common.model.v2.UserVo;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.core.aspect.authorization.RequireAdminPriv;
import io.zennenex.guardian.core.aspect.authorization.SelfDefinedAuth;
import io.zennenex.guardian.core.util.v2.AuthUtil;
import io.zennenex.guardian.persistence.dao.iface.IAdminPermDao;
import io.zennenex.guardian.persistence.dao.iface.IAdminRoleDao;
import io.zennenex.guardian.persistence.dao.iface.IPasswordPolicyDao;
import io.zennenex.guardian.persistence.model.ppolicy.PwdPolicy;
import io.zennenex.guardian.utils.search.GenericFilterParams;
import io.zennenex.guardian.utils.search.SPSearchFilter;
import io.zennenex.guardian.utils.search.SPSearchResult;
import io.zennenex.guardian.utils.search.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * AdminManager that used to process five kinds of logic like below.
 *   1. administer AdminRole.
 *   2. grant/revoke AdminPerm for AdminRole.
 *   3. assign/remove AdminRole for User.
 *   4. authorize User for some AdminPerms.
 *   5. set password policy.
 */
@Component("adminManagerV2")
public class AdminManager {
    /**
     * Read once in the constructor; when true, assignedRoles and hasRole skip their own
     * readAdminRole check.
     */
    private boolean allowReadEverything;
    private IAdminRoleDao adminRoleDao;
    private IAdminPermDao adminPermDao;
    private IPasswordPolicyDao passwordPolicyDao;

    public AdminManager(Environment env,
                        IAdminRoleDao adminRoleDao,
                        IAdminPermDao adminPermDao,
                        IPasswordPolicyDao passwordPolicyDao) {
        this.adminRoleDao = adminRoleDao;
        this.adminPermDao = adminPermDao;
        this.passwordPolicyDao = passwordPolicyDao;

        // A missing property falls back to the default declared in GuardianVars, so the
        // constructor needs no other configuration.
        this.allowReadEverything = env.getProperty(
                GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.varname,
                boolean.class,
                GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.defaultBoolVal);
    }

    @RequireAdminPriv("readAdminRole")
    public SearchResult<AdminRoleVo> getAdminRoles(
            SessionVo sessionVo,
            GenericFilterParams filterParams) throws GuardianException {
        return adminRoleDao.searchAdminRoles(filterParams);
    }

    @RequireAdminPriv("readAdminRole")
    public SPSearchResult<AdminRoleVo> getAdminRoles(
            SessionVo sessionVo,
            SPSearchFilter<GenericFilterParams> searchFilter) throws GuardianException {
        return adminRoleDao.searchAdminRolesSP(searchFilter);
    }

    @RequireAdminPriv("readAdminRole")
    public AdminRoleVo getAdminRole(
            SessionVo sessionVo,
            String adminRoleName) throws GuardianException {
        AdminRoleVo adminRoleVo = adminRoleDao.getAdminRole(adminRoleName);
        if (adminRoleVo == null) {
            // A missing role is reported as a GuardianException that carries the role name, not as
            // a null return.
            throw new GuardianException(9006, new String[]{adminRoleName});
        }
        return adminRoleVo;
    }

    @RequireAdminPriv("readAdminPerm")
    public List<AdminPermVo> getAdminRolePerms(
            SessionVo sessionVo,
            String adminRoleName) throws GuardianException {
        return adminPermDao.getAdminRolePerms(adminRoleName);
    }

    @RequireAdminPriv("addAdminRole")
    public AdminRoleVo addAdminRole(SessionVo sessionVo, AdminRoleVo roleVo) throws GuardianException {
        // The DAO gets a flag that is true only when no session was passed.
        return adminRoleDao.addAdminRole(roleVo, sessionVo == null);
    }

    @RequireAdminPriv("deleteAdminRole")
    public void deleteAdminRole(
            SessionVo sessionVo,
            String adminRoleName) throws GuardianException {
        adminRoleDao.deleteAdminRole(adminRoleName);
    }

    @RequireAdminPriv("updateAdminRole")
    public AdminRoleVo updateAdminRole(
            SessionVo sessionVo,
            AdminRoleVo adminRoleVo) throws GuardianException {
        return adminRoleDao.updateAdminRole(adminRoleVo);
    }

    @RequireAdminPriv("assignAdminRole")
    public void assign(SessionVo sessionVo, UserAdminRoleVo userAdminRoleVo) throws GuardianException {
        adminRoleDao.assign(userAdminRoleVo);
    }

    @RequireAdminPriv("deassignAdminRole")
    public void deassign(SessionVo sessionVo, UserAdminRoleVo userAdminRoleVo) throws GuardianException {
        adminRoleDao.deassign(userAdminRoleVo);
    }

    @RequireAdminPriv("grantAdminPerm")
    public void grantAdminPerm(SessionVo sessionVo, AdminRolePermVo adminRolePermVo) throws GuardianException {
        adminPermDao.grant(adminRolePermVo);
    }

    @RequireAdminPriv("revokeAdminPerm")
    public void revokeAdminPerm(SessionVo sessionVo, AdminRolePermVo adminRolePermVo) throws GuardianException {
        adminPermDao.revoke(adminRolePermVo);
    }

    @RequireAdminPriv("readUser")
    public List<UserVo> authorizedUsers(SessionVo sessionVo, String adminRoleName) throws GuardianException {
        // The role is looked up first so that an unknown name throws, while a known role with no
        // users returns an empty list.
        AdminRoleVo adminRoleVo = adminRoleDao.getAdminRole(adminRoleName);
        if (adminRoleVo == null) {
            throw new GuardianException(9006, new String[]{adminRoleName});
        }

        List<String> users = adminRoleVo.getUsers();
        List<UserVo> userVos = new ArrayList<>();
        if (users == null) {
            return userVos;
        }
        // Each user name is wrapped in a new UserVo holding only that name.
        users.forEach(user -> userVos.add(new UserVo(user)));
        return userVos;
    }

    @SelfDefinedAuth
    public List<AdminRoleVo> assignedRoles(SessionVo sessionVo, String username) throws GuardianException {
        // The privilege is checked here because the annotation leaves authorization to the method.
        if (!allowReadEverything) {
            AuthUtil.assertAuthorized(sessionVo, "readAdminRole");
        }

        List<AdminRoleVo> adminRoleVos = adminRoleDao.getUserAdminRoles(username);
        if (adminRoleVos == null) {
            // Callers always get a list: a null from the DAO becomes an immutable empty list.
            adminRoleVos = Collections.emptyList();
        }
        return adminRoleVos;
    }

    @SelfDefinedAuth
    public boolean hasRole(
            SessionVo sessionVo,
            String username,
            List<String> adminRoles,
            boolean checkAny) throws GuardianException {
        // This check also runs inside assignedRoles, which is called below with the same session.
        if (!allowReadEverything) {
            AuthUtil.assertAuthorized(sessionVo, "readAdminRole");
        }
        if (adminRoles == null || adminRoles.isEmpty()) {
            // An empty or null request is met by any user, whatever checkAny says.
            return true;
        }
        List<AdminRoleVo> adminRoleVos = assignedRoles(sessionVo, username);
        // The set compares names case-insensitively, so "Admin" owned matches "admin" requested.
        // For example, with owned {Admin, Auditor} and requested [admin, ops], checkAny true
        // returns true on "admin", and checkAny false returns false because "ops" is missing.
        Set<String> ownedRoles = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if (adminRoleVos != null) {
            adminRoleVos.forEach(
                    adminRoleVo -> ownedRoles.add(adminRoleVo.getAdminRoleName()));
        }
        // if ownedRoles contains any admin role, return true
        // otherwise, ownedRole must contain all admin roles
        if (checkAny) {
            boolean contained = false;
            for (String adminRole : adminRoles) {
                if (ownedRoles.contains(adminRole)) {
                    contained = true;
                    break;
                }
            }
            return contained;
        } else {
            return ownedRoles.containsAll(adminRoles);
        }

    }

    /**
     * Tests a single permission; DAO errors are caught and turned into false, so callers never see
     * an exception.
     */
    public boolean check(String user, AdminPermVo adminPermVo) {
        // A null or empty user never holds any permission.
        if (StringUtils.isEmpty(user)) {
            return false;
        }
        if (adminPermVo == null || StringUtils.isEmpty(adminPermVo.getAction())) {
            // A null permission, or one with no action, asks for nothing and always passes.
            return true;
        }
        try {
            return adminPermDao.checkUserAdminPerm(user, adminPermVo);
        } catch (GuardianException e) {
            return false;
        }
    }

    /**
     * Every listed permission must appear in the user's permissions; matching uses AdminPermVo
     * equality through List.containsAll.
     */
    public boolean check(String user, List<AdminPermVo> adminPermVos) {
        if (StringUtils.isEmpty(user)) {
            return false;
        }
        if (adminPermVos == null || adminPermVos.isEmpty()) {
            return true;
        }
        try {
            // The user's full permission list is loaded once and compared in memory instead of
            // querying per permission.
            List<AdminPermVo> userAdminPerms = adminPermDao.getUserAdminPerms(user);
            if (userAdminPerms == null) {
                return false;
            }
            return userAdminPerms.containsAll(adminPermVos);
        } catch (GuardianException e) {
            return false;
        }
    }

    /**
     * Same rules as the list form of check, but one match is enough: it returns on the first
     * listed permission the user holds.
     */
    public boolean checkAny(String user, List<AdminPermVo> adminPermVos) {
        if (StringUtils.isEmpty(user)) {
            return false;
        }
        if (adminPermVos == null || adminPermVos.isEmpty()) {
            return true;
        }
        try {
            List<AdminPermVo> userAdminPerms = adminPermDao.getUserAdminPerms(user);
            if (userAdminPerms == null) {
                return false;
            }
            for (AdminPermVo adminPermVo : adminPermVos) {
                // if any AdminPerm is own by user, return true
                if (userAdminPerms.contains(adminPermVo)) {
                    return true;
                }
            }
            return false;
        } catch (GuardianException e) {
            return false;
        }
    }

    @RequireAdminPriv("readPwdPolicy")
    public PwdPolicyVo getPasswordPolicy(SessionVo sessionVo) throws GuardianException {
        // Reads the policy stored under the name "default"; if there is none, the caller gets null
        // from fromPwdPolicy.
        PwdPolicy pwdPolicy = passwordPolicyDao.getPwdPolicyByName("default");

        return fromPwdPolicy(pwdPolicy);
    }

    @RequireAdminPriv("updatePwdPolicy")
    public PwdPolicyVo updatePasswordPolicy(
            SessionVo sessionVo,
            PwdPolicyVo pwdPolicyVo) throws GuardianException {
        // Updates the "default" policy and returns the stored result as converted by
        // fromPwdPolicy, not the input object.
        PwdPolicy pwdPolicy = passwordPolicyDao
                .updatePwdPolicy("default", pwdPolicyVo);
        return fromPwdPolicy(pwdPolicy);
    }

    /**
     * Copies the persistence model into the view object field by field and returns null for a null
     * input. Counts are narrowed with shortValue, which keeps null as null but wraps values
     * outside the short range, e.g. 40000 becomes -25536.
     */
    private static PwdPolicyVo fromPwdPolicy(PwdPolicy pwdPolicy) {
        if (pwdPolicy == null) {
            return null;
        }
        PwdPolicyVo pwdPolicyVo = new PwdPolicyVo();
        pwdPolicyVo.setPwdMinAge(pwdPolicy.getMinAge());
        pwdPolicyVo.setPwdMaxAge(pwdPolicy.getMaxAge());
        pwdPolicyVo.setPwdInHistory(
                pwdPolicy.getInHistory() != null ? pwdPolicy.getInHistory().shortValue() : null);
        pwdPolicyVo.setPwdInHistoryDuration(pwdPolicy.getInHistoryDuration());
        pwdPolicyVo.setPwdMinLength(
                pwdPolicy.getMinLength() != null ? pwdPolicy.getMinLength().shortValue() : null);
        pwdPolicyVo.setPwdExpireWarning(pwdPolicy.getExpireWarning());
        pwdPolicyVo.setPwdGraceAuthNLimit(
                pwdPolicy.getGraceAuthNLimit() != null ? pwdPolicy.getGraceAuthNLimit().shortValue() : null);
        pwdPolicyVo.setPwdAllowUserChange(pwdPolicy.isAllowUserChange());
        pwdPolicyVo.setPwdLockoutDuration(pwdPolicy.getLockoutDuration());
        pwdPolicyVo.setPwdMaxFailure(
                pwdPolicy.getMaxFailure() != null ? pwdPolicy.getMaxFailure().shortValue() : null);
        pwdPolicyVo.setPwdFailureCountInterval(
                pwdPolicy.getFailureCountInterval() != null ? pwdPolicy.getFailureCountInterval().shortValue() : null);
        pwdPolicyVo.setPwdMinClasses(
                pwdPolicy.getMinClasses() != null ? pwdPolicy.getMinClasses().shortValue() : null);
        return pwdPolicyVo;
    }
}
