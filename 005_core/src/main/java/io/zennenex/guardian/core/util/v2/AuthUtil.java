/*
 * Static permission checks on a v2 SessionVo. Spring builds the component with the two managers,
 * and the constructor puts them in static fields, so the static methods can reach a manager only
 * after the bean exists. Admin-action checks use the session's cached adminPerms when that list is
 * set, and ask AdminManager otherwise. Resource checks try the service's GLOBAL resource first.
 * Then, with permission inheritance on, they try each prefix of the data source from the top down;
 * with it off, they try only the exact resource. A null session passes every check.
 */
package io.zennenex.guardian.core.util.v2;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianConstants;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.common.model.v2.AdminPermVo;
import io.zennenex.guardian.common.model.v2.NodeVo;
import io.zennenex.guardian.common.model.v2.PermVo;
import io.zennenex.guardian.common.model.v2.ResourceVo;
import io.zennenex.guardian.common.model.v2.SessionVo;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.core.manager.v2.AdminManager;
import io.zennenex.guardian.core.manager.v2.PermManager;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

// The SessionVo (v2) half of AuthUtil, moved here from core/util/AuthUtil.java; it stays out of the
// build with the v2 managers it uses. core.util.AuthUtil keeps the v1 Session checks.
@Component("authUtil")
public class AuthUtil {

    /**
     * Null until Spring calls the constructor; a check that falls through to a manager before then
     * fails with a NullPointerException.
     */
    private static AdminManager adminManagerV2;
    private static PermManager permManagerV2;

    /**
     * Read once, when the class loads, from guardian-site.xml, so the inheritance flag cannot
     * change while the JVM runs.
     */
    private static final GuardianConfiguration CONF = new GuardianConfiguration();
    private static final boolean PERM_INHERITANCE = CONF.getBoolean(
            GuardianVars.GUARDIAN_PERMISSION_INHERITANCE_ENABLED.varname,
            GuardianVars.GUARDIAN_PERMISSION_INHERITANCE_ENABLED.defaultBoolVal);

    /**
     * Assigns the statics, so a second instance would replace the managers seen by every static
     * caller.
     */
    public AuthUtil(AdminManager adminManagerV2, PermManager permManagerV2) {
        AuthUtil.adminManagerV2 = adminManagerV2;
        AuthUtil.permManagerV2 = permManagerV2;
    }

    /**
     * The message can dereference sessionVo safely, because a null session passes checkAuthorized
     * and never reaches the throw.
     */
    public static void assertAuthorized(SessionVo sessionVo, String adminAction) throws GuardianException {
        if (!checkAuthorized(sessionVo, adminAction))
            throw new GuardianException(403,
                    new String[]{String.format("User [%s] has no permission [%s]", sessionVo.getUserId(), adminAction)});
    }

    public static void assertAuthorized(SessionVo sessionVo, List<String> adminActions) throws GuardianException {
        if (!checkAuthorized(sessionVo, adminActions))
            throw new GuardianException(403,
                    new String[]{String.format("All of permissions [%s] required of user [%s]",
                            StringUtils.asString(adminActions), sessionVo.getUserId())});
    }

    public static void assertAnyAuthorized(SessionVo sessionVo, List<String> adminActions) throws GuardianException {
        if (!checkAnyAuthorized(sessionVo, adminActions))
            throw new GuardianException(403,
                    new String[]{String.format("Any of permissions [%s] required of user [%s]",
                            StringUtils.asString(adminActions), sessionVo.getUserId())});
    }

    /**
     * A null adminPerms means the session has no cached list, so AdminManager decides; an empty
     * cached list denies. Example: cached [A, B] with action B gives true.
     */
    public static boolean checkAuthorized(SessionVo sessionVo, String adminAction) {
        if (sessionVo == null)
            return true;
        List<String> adminPerms = sessionVo.getAdminPerms();
        if (adminPerms != null)
            return !adminPerms.isEmpty() && adminPerms.contains(adminAction);
        else
            return adminManagerV2.check(sessionVo.getUserId(), new AdminPermVo(adminAction));
    }

    /**
     * Every action is required, and a null or empty action list passes. Example: cached [A, B]
     * with actions [A, C] gives false, since C is missing.
     */
    public static boolean checkAuthorized(SessionVo sessionVo, List<String> adminActions) {
        if (sessionVo == null)
            return true;
        if (CollectionUtils.isEmpty(adminActions))
            return true;
        List<String> adminPerms = sessionVo.getAdminPerms();
        if (adminPerms != null)
            return !adminPerms.isEmpty() && adminPerms.containsAll(adminActions);
        else
            return adminManagerV2.check(sessionVo.getUserId(),
                    adminActions.stream().map(AdminPermVo::new).collect(Collectors.toList()));
    }

    /**
     * CollectionUtils.retainAll builds a new collection of the cached perms that are also
     * requested, leaving adminPerms unchanged. Example: [A, B] against [B, C] leaves [B], which is
     * not empty, so the result is true.
     */
    public static boolean checkAnyAuthorized(SessionVo sessionVo, List<String> adminActions) {
        if (sessionVo == null)
            return true;
        if (CollectionUtils.isEmpty(adminActions))
            return true;
        List<String> adminPerms = sessionVo.getAdminPerms();
        if (adminPerms != null)
            return !adminPerms.isEmpty() &&
                    !CollectionUtils.retainAll(adminPerms, adminActions).isEmpty();
        else
            return adminManagerV2.checkAny(sessionVo.getUserId(),
                    adminActions.stream().map(AdminPermVo::new).collect(Collectors.toList()));
    }

    /**
     * Check access permission of user against service.
     */
    public static boolean checkGlobalAccess(SessionVo sessionVo, String serviceName) {
        // An empty service name passes. Otherwise the ACCESS action is checked on the service's
        // GLOBAL resource, without the grant option.
        if (sessionVo == null || StringUtils.isEmpty(serviceName))
            return true;
        return permManagerV2.check(PrincipalVo.user(sessionVo.getUserId()),
                new PermVo(ResourceVo.global(null, serviceName), GuardianConstants.ACCESS_PERM_ACTION),
                false);
    }

    /**
     * Check admin permission of user against service.
     */
    public static boolean checkGlobalAdmin(SessionVo sessionVo, String serviceName) {
        if (sessionVo == null || StringUtils.isEmpty(serviceName))
            return true;
        return permManagerV2.check(PrincipalVo.user(sessionVo.getUserId()),
                new PermVo(ResourceVo.global(null, serviceName), GuardianConstants.ADMIN_PERM_ACTION),
                false);
    }

    /**
     * Check admin permission of user against hierarchy resource.
     */
    public static boolean checkHierarchyAdmin(SessionVo sessionVo, ResourceVo resourceVo) {
        // The global-admin check returns true for a null session, so sessionVo is known to be
        // non-null when it is read below.
        if (resourceVo == null)
            return true;
        if (checkGlobalAdmin(sessionVo, resourceVo.getServiceName()))
            return true;
        PrincipalVo user = PrincipalVo.user(sessionVo.getUserId());
        List<NodeVo> dataSource = resourceVo.getDataSource();
        // When there is no data source and no global admin, there is no lower level left to grant
        // admin.
        if (dataSource == null || dataSource.isEmpty())
            return false;
        if (PERM_INHERITANCE) {
            // Example: [db:d1, table:t1] checks admin on [d1] and then on [d1, t1], returning at
            // the first grant. The last prefix is the whole resource.
            for (int i = 0; i < dataSource.size(); i++) {
                List<NodeVo> parent = dataSource.subList(0, i + 1);
                PermVo parentAdmin = new PermVo(resourceVo.service().dataSource(parent).build(),
                        GuardianConstants.ADMIN_PERM_ACTION);
                if (permManagerV2.check(user, parentAdmin, false))
                    return true;
            }
            return false;
        } else {
            // Without inheritance, an admin grant on a parent level does not count.
            return permManagerV2.check(user,
                    new PermVo(resourceVo, GuardianConstants.ADMIN_PERM_ACTION),
                    false);
        }
    }

    /**
     * Check permission of user against hierarchy resource.
     */
    public static boolean checkResourcePerm(SessionVo sessionVo, PermVo permVo, boolean withGrantOption) {
        if (sessionVo == null)
            return true;
        PrincipalVo user = PrincipalVo.user(sessionVo.getUserId());
        // The GLOBAL resource of the same service is tried with the same action and grant option
        // before any level of the path.
        if (permManagerV2.check(user,
                new PermVo(ResourceVo.global(null, permVo.getResourceVo().getServiceName()),
                        permVo.getPermActionVo()),
                withGrantOption))
            return true;
        List<NodeVo> dataSource = permVo.getResourceVo().getDataSource();
        if (dataSource == null || dataSource.isEmpty())
            return false;
        if (PERM_INHERITANCE) {
            // This is the same top-down prefix walk as in checkHierarchyAdmin, so a grant on a
            // database covers its tables when inheritance is on.
            for (int i = 0; i < dataSource.size(); i++) {
                List<NodeVo> parent = dataSource.subList(0, i + 1);
                PermVo parentPerm = new PermVo(permVo.getResourceVo().service().dataSource(parent).build(),
                        permVo.getPermActionVo());
                if (permManagerV2.check(user, parentPerm, withGrantOption))
                    return true;
            }
            return false;
        } else {
            // Only the exact resource and action are checked, with the caller's grant option.
            return permManagerV2.check(user, permVo, withGrantOption);
        }
    }
}
