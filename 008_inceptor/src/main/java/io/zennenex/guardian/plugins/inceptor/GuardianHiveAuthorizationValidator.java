/*
 * Checks each operation of one engine session before it runs. checkPrivileges first asks
 * GuardianAuthorizer whether the user may use the service at all, then walks inputs and then
 * outputs, taking each object's required privileges from Hive's Operation2Privilege table. Objects
 * needing none are skipped, file system URIs are checked through findMissingFSPrivs, and other
 * objects through findMissingPrivs with the user's ownership passed along. Messages for every
 * object gather in one list that SQLAuthorizationUtils turns into a single denial; column checks
 * go straight to GuardianAuthorizer.
 */
package io.zennenex.guardian.plugins.inceptor;

import io.zennenex.guardian.common.conf.GuardianConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.ErrorMsg;
import org.apache.hadoop.hive.ql.security.HiveAuthenticationProvider;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAccessControlException;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthorizationValidator;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzContext;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzPluginException;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzSessionContext;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveMetastoreClientFactory;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveOperationType;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrincipal;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrincipal.HivePrincipalType;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject.HivePrivilegeObjectType;
import org.apache.hadoop.hive.ql.security.authorization.plugin.sqlstd.Operation2Privilege;
import org.apache.hadoop.hive.ql.security.authorization.plugin.sqlstd.Operation2Privilege.IOType;
import org.apache.hadoop.hive.ql.security.authorization.plugin.sqlstd.RequiredPrivileges;
import org.apache.hadoop.hive.ql.security.authorization.plugin.sqlstd.SQLAuthorizationUtils;
import org.apache.hadoop.hive.ql.security.authorization.plugin.sqlstd.SQLPrivTypeGrant;

/**
 * Decides for one engine session whether its user may run an operation: the user needs ACCESS to
 * the service, then every privilege the operation requires on each object it reads or writes,
 * from Guardian (file system URIs also from their POSIX permissions). All missing privileges are
 * reported in one denial.
 */
public class GuardianHiveAuthorizationValidator implements HiveAuthorizationValidator {
    /**
     * Kept for resolving URI paths in findMissingFSPrivs.
     */
    private final HiveConf conf;
    private final HiveAuthenticationProvider authenticator;
    private final GuardianAuthorizer guardianAuthorizer;

    public GuardianHiveAuthorizationValidator(HiveMetastoreClientFactory metastoreClientFactory, HiveConf conf,
                                              GuardianConfiguration guardianConf, HiveAuthenticationProvider authenticator,
                                              HiveAuthzSessionContext ctx) throws HiveAuthzPluginException {
        this.conf = conf;
        this.authenticator = authenticator;
        this.guardianAuthorizer = GuardianAuthorizer.getInstance(conf, guardianConf);
    }

    @Override
    public void checkPrivileges(HiveOperationType hiveOpType, List<HivePrivilegeObject> inputHObjs,
                                List<HivePrivilegeObject> outputHObjs, HiveAuthzContext context)
            throws HiveAuthzPluginException, HiveAccessControlException {
        String userName = authenticator.getUserName();
        // This gate comes first: a user without service access is refused before any object is
        // looked at, with no per-object messages.
        if (!guardianAuthorizer.checkAccessPermission(userName)) {
            throw new HiveAccessControlException(ErrorMsg.GENERIC_ERROR, "Access denied by Guardian service, user "
                    + userName + " has no permission ACCESS to this Inceptor service");
        }
        List<String> deniedMessages = new ArrayList<>();
        // Inputs are checked before outputs, so their messages come first in the denial.
        addDeniedMessages(hiveOpType, inputHObjs, IOType.INPUT, userName, deniedMessages);
        addDeniedMessages(hiveOpType, outputHObjs, IOType.OUTPUT, userName, deniedMessages);
        // Hive's helper throws HiveAccessControlException when the list holds any message; an
        // empty list lets the operation run.
        SQLAuthorizationUtils.assertNoDeniedPermissions(new HivePrincipal(userName, HivePrincipalType.USER),
                hiveOpType, deniedMessages);
    }

    @Override
    public List<String> checkColPrivileges(SQLPrivTypeGrant privType, HiveOperationType hiveOpType,
                                           HivePrivilegeObject hObj, HiveAuthzContext context)
            throws HiveAuthzPluginException, HiveAccessControlException {
        // Column checks take the session user from the authenticator, like the object checks.
        return guardianAuthorizer.checkColPrivileges(privType, hiveOpType, hObj, authenticator.getUserName());
    }

    private void addDeniedMessages(HiveOperationType hiveOpType, List<HivePrivilegeObject> hiveObjs, IOType ioType,
                                   String userName, List<String> deniedMessages)
            throws HiveAuthzPluginException, HiveAccessControlException {
        // A null list, as for an operation without inputs or outputs, adds no messages.
        if (hiveObjs == null) {
            return;
        }
        for (HivePrivilegeObject hiveObj : hiveObjs) {
            RequiredPrivileges requiredPrivs = Operation2Privilege.getRequiredPrivs(hiveOpType, hiveObj, ioType);
            // Objects the operation needs nothing on are skipped, so they cost no calls to the
            // server.
            if (requiredPrivs.getRequiredPrivilegeSet().isEmpty()) {
                continue;
            }
            Collection<SQLPrivTypeGrant> missingPrivs;
            // HDFS and local URIs are judged as paths, using conf to resolve the path.
            if (hiveObj.getType() == HivePrivilegeObjectType.DFS_URI || hiveObj.getType() == HivePrivilegeObjectType.LOCAL_URI) {
                missingPrivs = guardianAuthorizer.findMissingFSPrivs(new Path(hiveObj.getObjectName()), conf, userName,
                        requiredPrivs);
            } else {
                // Ownership is looked up in PrivilegeObjectOwnerCache; an owner has OWNER_PRIV
                // passed in so findMissingPrivs can count it as held.
                EnumSet<SQLPrivTypeGrant> ownerGrants =
                        PrivilegeObjectOwnerCache.INSTANCE.isOwner(userName, Collections.emptyList(), hiveObj)
                                ? EnumSet.of(SQLPrivTypeGrant.OWNER_PRIV) : EnumSet.noneOf(SQLPrivTypeGrant.class);
                missingPrivs = guardianAuthorizer.findMissingPrivs(userName, hiveObj, requiredPrivs, ownerGrants);
            }
            // Adds this object's missing privileges to the shared list, so one denial can name
            // them all.
            SQLAuthorizationUtils.addMissingPrivMsg(missingPrivs, hiveObj, deniedMessages);
        }
    }
}
