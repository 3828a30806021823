/*
 * Enforces HDFS access checks for the NameNode by asking the Guardian service, with the default
 * POSIX enforcer as an optional first try. checkPermission lets Guardian admins through at once,
 * then requires the user's global access grant, then, if enabled in configuration, accepts a
 * success from the POSIX enforcer. Otherwise each requested FsAction is split into READ, WRITE and
 * EXECUTE. Guardian must grant each one on the target inode or an ancestor, or globally for the
 * component. Owner checks accept the inode's owner or a Guardian ADMIN grant on the path.
 */
package io.zennenex.guardian.plugins.hdfs;

import io.zennenex.guardian.client.GuardianClient;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.plugins.common.utils.PermUtil;

import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.server.namenode.INode;
import org.apache.hadoop.hdfs.server.namenode.INodeAttributeProvider;
import org.apache.hadoop.hdfs.server.namenode.INodeAttributes;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuardianHdfsAuthorizer implements INodeAttributeProvider.AccessControlEnforcer {
    private static final Logger LOG = LoggerFactory.getLogger(GuardianHdfsAuthorizer.class);
    private GuardianClient guardianClient;
    private INodeAttributeProvider.AccessControlEnforcer posixACLEnforcer;
    private String component;
    private PermissionVo adminPerm;
    private GuardianConfiguration guardianConf;

    /**
     * The array order is the order in which actions are checked; each requested access is tested
     * against these single actions through implies, so READ_WRITE asks for READ and WRITE
     * separately.
     */
    private static FsAction[] fsActions =
            {FsAction.READ, FsAction.WRITE, FsAction.EXECUTE};

    public GuardianHdfsAuthorizer(String component, GuardianConfiguration conf, GuardianClient client,
                                  INodeAttributeProvider.AccessControlEnforcer posixACLEnforcer) {
        this.guardianClient = client;
        this.posixACLEnforcer = posixACLEnforcer;
        // A component passed in by the caller wins; only when it is null or empty is the Guardian
        // component setting read, and an empty result is only logged, not rejected.
        if (StringUtils.isEmpty(component)) {
            component = conf.get(GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname,
                    GuardianVars.GUARDIAN_PERMISSION_COMPONENT.defaultVal);
            if (StringUtils.isEmpty(component)) {
                LOG.error("Configuration {} or {} must be set when initializing GuardianHdfsAuthorizer",
                        "hdfs.service.id", GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname);
            }
        }
        this.component = component;
        // Built once and reused on every call to decide whether a user is a super admin.
        this.adminPerm = HdfsPermUtil.global(component, "ADMIN");
        guardianConf = conf;
    }

    @Override
    public void checkPermission(
            String fsOwner,
            String supergroup,
            UserGroupInformation callerUgi,
            INodeAttributes[] inodeAttrs,
            INode[] inodes,
            byte[][] pathByNameArr,
            int snapshotId,
            String path,
            int ancestorIndex,
            boolean doCheckOwner,
            FsAction ancestorAccess,
            FsAction parentAccess,
            FsAction access,
            FsAction subAccess,
            boolean ignoreEmptyDir
    ) throws AccessControlException {
        AccessControlException posixException = null;
        String username = callerUgi.getShortUserName();
        // Admins bypass every other check, including the POSIX enforcer and the owner check.
        if (isSuperAdmin(username)) {
            return;
        }
        if (!PermUtil.checkGlobalAccess(guardianClient, username)) {
            String errorMsg = "Access denied by Guardian Service, user " + username
                    + " has no ACCESS permission to HDFS service " + component;
            throw new AccessControlException(errorMsg);
        }
        // When the default enforcer is enabled, a POSIX success returns at once; a POSIX denial is
        // kept so the final error can quote it, and the Guardian checks decide instead.
        if (guardianConf.getBoolean(GuardianVars.GUARDIAN_HDFS_DEFAULT_AUTHORIZER_ENABLED.varname,
                GuardianVars.GUARDIAN_HDFS_DEFAULT_AUTHORIZER_ENABLED.defaultBoolVal)) {
            try {
                posixACLEnforcer.checkPermission(fsOwner, supergroup, callerUgi, inodeAttrs, inodes,
                        pathByNameArr, snapshotId, path, ancestorIndex, doCheckOwner, ancestorAccess,
                        parentAccess, access, subAccess, ignoreEmptyDir);
                return;
            } catch (AccessControlException e) {
                posixException = e;
                LOG.info("Access denied during checking hdfs posix acl, trying Guardian permissions.");
                LOG.debug("Access denied during checking hdfs posix acl: ", e);
            }
        }
        // With no inode array there is nothing to check against Guardian, so the request is
        // allowed here.
        if (inodes == null) {
            return;
        }
        // Each access is checked against a different end of the inode chain: ancestorAccess at
        // ancestorIndex, parentAccess at the second-last inode, and access and subAccess at the
        // last. A null access or a negative end counts as granted, so a one-element chain gives a
        // parent end of -1.
        boolean grant = check(username, inodes, ancestorIndex, ancestorAccess)
                && check(username, inodes, inodes.length - 2, parentAccess)
                && check(username, inodes, access)
                && check(username, inodes, subAccess);

        // The owner check runs before the grant result is used, so its exception takes precedence
        // over the generic Guardian denial.
        if (doCheckOwner) {
            checkOwner(username, inodes, inodes.length - 1);
        }
        if (!grant) {
            String errorMsg = posixException == null ?
                    "Access denied by Guardian Service, permission should be granted in Guardian Service" :
                    posixException.getMessage()
                            + " in the default POSIX ACLs, nor is granted permission in Guardian service";
            throw new AccessControlException(errorMsg);
        }
    }

    // check the hdfs resource access permission of the user
    private boolean check(String username, INode[] iNodes, FsAction access) {
        return check(username, iNodes, iNodes.length - 1, access);
    }

    // whether a given path to check is in the component and have the target access permission
    private boolean check(String username, INode[] iNodes, int end, FsAction access) {
        if (access == null || end < 0) {
            return true;
        }
        boolean grant;
        for (FsAction fsAction : fsActions) {
            // Example: READ_EXECUTE implies READ and EXECUTE but not WRITE, so two path checks
            // run; an action with no path grant still passes if the user holds that action
            // globally for the component.
            if (access.implies(fsAction)) {
                grant = check(username, iNodes, end, fsAction.name());
                if (!grant && !checkGlobalPerm(username, fsAction.name())) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean check(String username, INode[] iNodes, int end, String action) {
        boolean grant = false;
        // Starts at end, clamped to the last index, and walks toward the root, so a grant on any
        // ancestor directory covers the path; null entries are skipped.
        int last = iNodes.length - 1 > end ? end : iNodes.length - 1;
        for (int i = last; i >= 0; i--) {
            if (iNodes[i] == null) {
                continue;
            }
            String checkPath = iNodes[i].getFullPathName();
            // For example, path /user/x becomes the data source PATH, /, user, x with the given
            // action.
            PermissionVo perm = HdfsPermUtil.convert(component, checkPath, action);
            try {
                grant = guardianClient.checkAccess(username, perm);
            } catch (GuardianClientException e) {
                LOG.warn("Error happens when checking permissions {} in Guardian service: ", perm, e);
            }
            if (grant) {
                break;
            }
        }
        return grant;
    }

    private boolean isSuperAdmin(String username) {
        boolean isAdmin = false;
        try {
            // A client error is logged only at debug level and treated as not admin.
            isAdmin = guardianClient.checkAccess(username, adminPerm);
        } catch (GuardianClientException e) {
            LOG.debug("Error happens when checking permissions {} in Guardian service: ", adminPerm, e);
        }
        return isAdmin;
    }

    private boolean checkGlobalPerm(String username, String action) {
        boolean access = false;
        try {
            // Fallback used when no inode on the path grants the action: a grant of that action
            // for the whole component.
            access = guardianClient.checkAccess(username, HdfsPermUtil.global(component, action));
        } catch (GuardianClientException e) {
            LOG.debug("Error happens when checking permissions {} in Guardian service: ", adminPerm, e);
        }
        return access;
    }


    private void checkOwner(String user, INode[] inodes, int i)
            throws AccessControlException {
        // The owner passes directly; otherwise a Guardian ADMIN grant on inode i or any ancestor
        // stands in for ownership.
        if (user.equals(inodes[i].getUserName())) {
            return;
        }
        if (check(user, inodes, i, "ADMIN")) {
            return;
        }
        throw new AccessControlException(
                "Permission denied. " +
                        "user=" + user +
                        " is not the owner of inode=" + constructPath(inodes, i));
    }

    /**
     * Joins the local names of inodes 0 through end into a path string for the denial message.
     */
    private static String constructPath(INodeAttributes[] inodes, int end) {
        byte[][] components = new byte[end + 1][];
        for (int i = 0; i <= end; i++) {
            components[i] = inodes[i].getLocalNameBytes();
        }
        return DFSUtil.byteArray2PathString(components);
    }
}
