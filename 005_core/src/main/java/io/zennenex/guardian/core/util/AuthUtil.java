/*
 * Two deprecated permission checks against the fortress RBAC layer, both treating a null session
 * as granted. checkPermission asks a freshly created AccessMgr whether the session holds an
 * administrative permission on one object and action; a failure to create the manager or a
 * SecurityException gives false. checkAdminAccess first accepts holders of the super-admin role,
 * then requires ADMIN on GLOBAL for the given component via PermManager; any GuardianException
 * gives false.
 */
package io.zennenex.guardian.core.util;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.PermissionVo;

import java.util.Collections;

import org.apache.directory.fortress.core.AccessMgr;
import org.apache.directory.fortress.core.AccessMgrFactory;
import org.apache.directory.fortress.core.model.Permission;
import org.apache.directory.fortress.core.model.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthUtil {
    private static final Logger LOG = LoggerFactory.getLogger(AuthUtil.class);

    @Deprecated
    public static boolean checkPermission(Session session, String source, String action) {
        // A null session returns true without any lookup.
        if (session == null)
            return true;
        AccessMgr accessMgr;
        try {
            // A new access manager is created on every call; catching Throwable means even an
            // Error during creation turns into false.
            accessMgr = AccessMgrFactory.createInstance();
        } catch (Throwable e) {
            LOG.error("Cannot create a management instance for fortress", e);
            return false;
        }
        Permission permission = new Permission(Collections.singletonList(source), action);
        // Flags the permission as administrative before it is checked.
        permission.setAdmin(true);
        boolean result;
        try {
            result = accessMgr.checkAccess(session, permission);
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            LOG.warn("Exception during checking permissions: ", se);
            result = false;
        }
        return result;
    }

    @Deprecated
    public static boolean checkAdminAccess(Session session, String component) {
        if(session == null){
            return true;
        }
        try {
            io.zennenex.guardian.core.manager.AdminManager adminManager = io.zennenex.guardian.core.manager.AdminManager.getInstance();
            // Check if the user has the super admin role.
            if(adminManager.hasRole(session, null, Collections.singletonList("super-admin"))) {
                return true;
            }
            // Without super-admin, a null component cannot be checked and is denied.
            if(component == null){
                return false;
            }
            io.zennenex.guardian.core.manager.PermManager permManager = io.zennenex.guardian.core.manager.PermManager.getInstance();
            // For example, component "reports" is checked as PermissionVo("reports", "GLOBAL",
            // "ADMIN").
            return permManager.checkAccess(session.getUserId(), new PermissionVo(component, "GLOBAL", "ADMIN"));
        } catch (GuardianException e) {
            LOG.error("Exception when checking admin access for user {}", session.getUserId(), e);
            return false;
        }
    }

}
