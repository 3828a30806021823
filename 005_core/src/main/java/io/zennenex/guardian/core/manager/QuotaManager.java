/*
 * Wraps the Fortress quota calls behind a singleton reached through getInstance. Each method
 * builds an AdminMgr or ReviewMgr for the caller's session and converts between QuotaVo and the
 * Fortress Quota model through FortressUtil. Fortress exceptions become GuardianException, with
 * AuthorizationException always mapped to 403. The write methods add, update and delete report the
 * quotas they touch to the shared QuotaChangeKeeper only after the Fortress call returns, so a
 * failed write leaves the keeper untouched. Reading a missing quota returns null, and deleting one
 * only logs.
 */
package io.zennenex.guardian.core.manager;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.core.changekeeper.QuotaChangeKeeper;
import io.zennenex.guardian.core.util.FortressUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.api.ldap.model.exception.LdapEntryAlreadyExistsException;
import org.apache.directory.api.ldap.model.exception.LdapNoSuchObjectException;
import org.apache.directory.fortress.core.AdminMgr;
import org.apache.directory.fortress.core.AuthorizationException;
import org.apache.directory.fortress.core.FinderException;
import org.apache.directory.fortress.core.ReviewMgr;
import org.apache.directory.fortress.core.impl.params.QuotaFilterParams;
import org.apache.directory.fortress.core.model.Session;
import org.apache.directory.fortress.core.model.quota.Quota;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class QuotaManager {
    private static final Logger LOG = LoggerFactory.getLogger(QuotaManager.class);
    /**
     * Shared keeper; each successful write passes the affected QuotaVo to updateOrDelete, whether
     * the quota was created, changed or removed.
     */
    QuotaChangeKeeper quotaChangeKeeper = QuotaChangeKeeper.getInstance();

    private QuotaManager() {

    }
    /**
     * Created eagerly, and the constructor is private, so getInstance always hands out this one
     * object.
     */
    private static QuotaManager instance = new QuotaManager();

    public static QuotaManager getInstance() {
        return instance;
    }

    public QuotaVo addQuota(Session session, QuotaVo quotaVo) throws GuardianException {
        AdminMgr adminMgr = FortressUtil.createAdminMgr(session);
        try {
            Quota quota = adminMgr.createQuota(FortressUtil.fromQuotaVo(quotaVo));
            // Runs only if createQuota returned, so a rejected create is never recorded as a
            // change.
            quotaChangeKeeper.updateOrDelete(quotaVo);
            return FortressUtil.toQuotaVo(quota);
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "add quota");
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            LOG.error("Add Quota {} failed", quotaVo.toString(), se);
            // An LDAP "entry already exists" cause is reported as code 57000 carrying the quota
            // text, in place of the Fortress error id used for other failures.
            if (se.getCause() instanceof LdapEntryAlreadyExistsException) {
                throw new GuardianException(57000, se, quotaVo.toString());
            }
            String errorMsg = "Failed to add quota " + quotaVo;
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    public QuotaVo readQuota(Session session, QuotaVo quotaVo) throws GuardianException {
        ReviewMgr reviewMgr = FortressUtil.createReviewMgr(session);
        try {
            Quota quota = reviewMgr.readQuota(FortressUtil.fromQuotaVo(quotaVo));
            // A quota read back without properties counts as absent and yields null, the same
            // result as the FinderException branch.
            if (quota.getProperties() == null) {
                return null;
            }
            return FortressUtil.toQuotaVo(quota);
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "read quota " + quotaVo);
        } catch (FinderException e) {
            LOG.info("Cannot find the specified quota: {}", quotaVo.toString());
            return null;
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to read quota " + quotaVo;
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    public List<QuotaVo> findQuota(Session session, QuotaFilterParams filter) throws GuardianException {
        ReviewMgr reviewMgr = FortressUtil.createReviewMgr(session);
        List<QuotaVo> quotaVos = new ArrayList<>();
        try {
            List<Quota> quotas = reviewMgr.findQuota(filter);
            // A null result from Fortress becomes an empty list, so callers get a list here, never
            // null.
            if (quotas != null) {
                for (Quota quota : quotas) {
                    quotaVos.add(FortressUtil.toQuotaVo(quota));
                }
            }
            return quotaVos;
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "find quota");
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to find quota with filter " + filter;
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    public QuotaVo updateQuota(Session session, QuotaVo quotaVo) throws GuardianException {
        AdminMgr adminMgr = FortressUtil.createAdminMgr(session);
        try {
            Quota quota = adminMgr.updateQuota(FortressUtil.fromQuotaVo(quotaVo));
            quotaChangeKeeper.updateOrDelete(quotaVo);
            return FortressUtil.toQuotaVo(quota);
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "update quota " + quotaVo);
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to update quota " + quotaVo;
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    public void deleteQuota(Session session, QuotaVo quotaVo, boolean recursive) throws GuardianException {
        // At least one of component or a non-empty dataSource is required. For example, component
        // "" with an empty dataSource throws 57001 before any Fortress call, while component ""
        // with one data source passes.
        if (StringUtils.isEmpty(quotaVo.getComponent()) &&
                (quotaVo.getDataSource() == null || quotaVo.getDataSource().size() == 0)) {
            throw new GuardianException(57001);
        }
        AdminMgr adminMgr = FortressUtil.createAdminMgr(session);
        try {
            Quota quota = FortressUtil.fromQuotaVo(quotaVo);
            if (recursive) {
                // A recursive delete first finds every quota matching the same component and
                // dataSource, so the keeper can be told about each of them. The lookup uses a null
                // session, not the caller's.
                QuotaFilterParams filter = new QuotaFilterParams.Builder()
                        .component(quotaVo.getComponent())
                        .dataSource(quotaVo.getDataSource())
                        .build();
                List<QuotaVo> deleted = findQuota(null, filter);
                // Deletion happens only after the matching quotas are collected; if deleteQuota
                // throws, none of them reach the keeper.
                adminMgr.deleteQuota(quota);
                if (deleted != null) {
                    for (QuotaVo q : deleted) {
                        quotaChangeKeeper.updateOrDelete(q);
                    }
                }
            } else {
                // A non-recursive delete clears only this quota and reports only the QuotaVo that
                // was passed in.
                adminMgr.clearQuota(quota);
                quotaChangeKeeper.updateOrDelete(quotaVo);
            }
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "delete quota " + quotaVo);
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            // A cause of LdapNoSuchObjectException is logged and swallowed, so deleting a missing
            // quota returns normally. Any other cause, or no cause at all, is rethrown with the
            // Fortress error id.
            if (se.getCause() == null ||
                    !(se.getCause() instanceof LdapNoSuchObjectException)) {
                String errorMsg = "Failed to delete quota " + quotaVo;
                throw new GuardianException(se.getErrorId(), se, errorMsg);
            } else {
                LOG.info("Deleting a non-existing quota {}", quotaVo);
            }
        }
    }

}
