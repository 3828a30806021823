/*
 * Handles role reads, creation, update, deletion and user or group assignment. Most store changes
 * that grant, revoke or remove a role are paired with a record in PermChangeKeeper. Reads are
 * gated by readRole unless allowReadEverything is set. The write methods carry @RequireAdminPriv
 * with the operation name, and addRole also demands assignRole when the new role already lists
 * users or groups. Roles and their labels are stored through IRoleDao and ILabelDao.
 */
package io.zennenex.guardian.core.manager.v2;

import io.zennenex.guardian.common.conf.GuardianConstants;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.LabelVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.common.model.query.params.PrincFilterParams;
import io.zennenex.guardian.common.model.v2.GroupRoleVo;
import io.zennenex.guardian.common.model.v2.RoleVo;
import io.zennenex.guardian.common.model.v2.SessionVo;
import io.zennenex.guardian.common.model.v2.UserRoleVo;
import io.zennenex.guardian.core.aspect.authorization.RequireAdminPriv;
import io.zennenex.guardian.core.aspect.authorization.SelfDefinedAuth;
import io.zennenex.guardian.core.changekeeper.v2.PermChangeKeeper;
import io.zennenex.guardian.core.util.v2.AuthUtil;
import io.zennenex.guardian.persistence.dao.iface.ILabelDao;
import io.zennenex.guardian.persistence.dao.iface.IRoleDao;
import io.zennenex.guardian.utils.search.SPSearchFilter;
import io.zennenex.guardian.utils.search.SPSearchResult;
import io.zennenex.guardian.utils.search.SearchResult;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component("roleManagerV2")
public class RoleManager {
    /**
     * Read from configuration once at construction; when true, every read method skips the
     * readRole check.
     */
    private boolean allowReadEverything;

    private IRoleDao roleDao;
    private ILabelDao labelDao;

    private PermChangeKeeper permChangeKeeper;

    public RoleManager(Environment env,
                       IRoleDao roleDao,
                       ILabelDao labelDao,
                       PermChangeKeeper permChangeKeeperV2) {
        this.roleDao = roleDao;
        this.labelDao = labelDao;
        this.permChangeKeeper = permChangeKeeperV2;

        allowReadEverything = env.getProperty(
                GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.varname,
                boolean.class,
                Boolean.valueOf(GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.defaultBoolVal));
    }

    @SelfDefinedAuth
    public SearchResult<RoleVo> getRoles(SessionVo sessionVo, PrincFilterParams filterParams) throws GuardianException {
        // When reading is open to all, the readRole assertion is skipped entirely; otherwise that
        // assertion decides.
        if (!allowReadEverything) {
            AuthUtil.assertAuthorized(sessionVo, "readRole");
        }
        return roleDao.searchRoles(filterParams);
    }

    @SelfDefinedAuth
    public SPSearchResult<RoleVo> getRoles(SessionVo sessionVo,
                                           SPSearchFilter<PrincFilterParams> searchFilter) throws GuardianException {
        if (!allowReadEverything) {
            AuthUtil.assertAuthorized(sessionVo, "readRole");
        }
        return roleDao.searchRolesSP(searchFilter);
    }

    @SelfDefinedAuth
    public RoleVo getRole(SessionVo sessionVo, String roleName) throws GuardianException {
        // Delegates with withLabel false, so no label lookup happens.
        return getRole(sessionVo, roleName, false);
    }

    @SelfDefinedAuth
    public RoleVo getRole(SessionVo sessionVo, String roleName, boolean withLabel) throws GuardianException {
        if (!allowReadEverything) {
            AuthUtil.assertAuthorized(sessionVo, "readRole");
        }

        // An unknown name raises error 5006 carrying the role name instead of returning null.
        RoleVo roleVo = roleDao.getRole(roleName, withLabel);
        if (roleVo == null) {
            throw new GuardianException(5006, roleName);
        }
        if (withLabel) {
            // Labels come from labelDao and only their names are kept; a null or empty lookup
            // gives an empty list, and labels a and b give ["a", "b"].
            List<LabelVo> labelVos = labelDao.getLabelsByPrincipal(PrincipalType.ROLE, roleName);
            roleVo.setLabels(CollectionUtils.isEmpty(labelVos) ? Collections.emptyList() :
                    labelVos.stream().map(LabelVo::getName).collect(Collectors.toList()));
        }
        return roleVo;
    }

    @RequireAdminPriv("addRole")
    @SelfDefinedAuth
    public RoleVo addRole(SessionVo sessionVo, RoleVo roleVo) throws GuardianException {
        // Initial members count as assignment, so a caller allowed to add roles but not to assign
        // them can only create roles with no users or groups.
        List<String> users = roleVo.getUsers();
        List<String> groups = roleVo.getGroups();
        if ((users != null && !users.isEmpty())
                || (groups != null && !groups.isEmpty())) {
            AuthUtil.assertAuthorized(sessionVo, "assignRole");
        }

        // The second argument is true exactly when there is no session.
        RoleVo result = roleDao.addRole(roleVo, sessionVo == null);
        String roleName = roleVo.getRoleName();
        if (users != null && !users.isEmpty()) {
            // Each initial member gets a grant record after the role is stored: a role created
            // with users u1 and u2 and group g yields three put calls with true.
            users.forEach(user -> permChangeKeeper.put(new UserRoleVo(user, roleName), true));
        }

        if (groups != null && !groups.isEmpty()) {
            groups.forEach(group -> permChangeKeeper.put(new GroupRoleVo(group, roleName), true));
        }
        return result;
    }

    @RequireAdminPriv("updateRole")
    public RoleVo updateRole(SessionVo sessionVo, RoleVo roleVo) throws GuardianException {
        // Returns a fresh read of the stored role; unlike the other writes, no PermChangeKeeper
        // record is made here.
        roleDao.updateRole(roleVo);
        return roleDao.getRole(roleVo.getRoleName());
    }

    @RequireAdminPriv("deleteRole")
    public void deleteRole(SessionVo sessionVo, String roleName) throws GuardianException {
        // Roles in RESERVED_ROLES cannot be deleted; error 51023 carries the name.
        if (GuardianConstants.RESERVED_ROLES.contains(roleName)) {
            throw new GuardianException(51023, roleName);
        }
        // The keeper is told first, then the role rows and the role's labels are removed.
        permChangeKeeper.deleteRole(roleName);
        roleDao.deleteRole(roleName);
        labelDao.clearPrincipalLabels(PrincipalVo.role(roleName));
    }

    @RequireAdminPriv("assignRole")
    public void assign(SessionVo sessionVo, UserRoleVo userRoleVo) throws GuardianException {
        roleDao.assign(userRoleVo);
        // put with true records a grant; the deassign methods below record false for the same
        // pair.
        permChangeKeeper.put(userRoleVo, true);
    }

    @RequireAdminPriv("assignRole")
    public void assign(SessionVo sessionVo, GroupRoleVo groupRoleVo) throws GuardianException {
        roleDao.assign(groupRoleVo);
        permChangeKeeper.put(groupRoleVo, true);
    }

    @RequireAdminPriv("deassignRole")
    public void deassign(SessionVo sessionVo, UserRoleVo userRoleVo) throws GuardianException {
        roleDao.deassign(userRoleVo);
        permChangeKeeper.put(userRoleVo, false);
    }

    @RequireAdminPriv("deassignRole")
    public void deassign(SessionVo sessionVo, GroupRoleVo groupRoleVo) throws GuardianException {
        roleDao.deassign(groupRoleVo);
        permChangeKeeper.put(groupRoleVo, false);
    }

}
