/*
 * Records audit events without blocking callers and serves audit searches. The constructor reads
 * the enable flag, a comma-separated level list and the read-everything setting from the
 * Environment. It then starts a daemon thread that takes records from an in-memory queue and saves
 * them through the DAO, and registers a shutdown hook that saves whatever is still queued. audit()
 * filters each record against the enabled levels before queueing it. The levels set is shared
 * between request threads, audit() and changeAuditLevel, and every use inside this class
 * synchronizes on the set itself.
 */
package io.zennenex.guardian.core.manager.v2;

import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.audit.AuditLevel;
import io.zennenex.guardian.common.model.audit.AuditRecord;
import io.zennenex.guardian.common.model.query.params.AuditFilterParams;
import io.zennenex.guardian.common.model.v2.SessionVo;
import io.zennenex.guardian.core.aspect.authorization.RequireAdminPriv;
import io.zennenex.guardian.core.aspect.authorization.SelfDefinedAuth;
import io.zennenex.guardian.core.util.v2.AuthUtil;
import io.zennenex.guardian.persistence.dao.iface.IAuditRecordDao;
import io.zennenex.guardian.utils.search.SPSearchFilter;
import io.zennenex.guardian.utils.search.SPSearchResult;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * AuditManager that used to process two kinds of audit logic.
 *   1. save audit record into DB.
 *   2. query audit record from DB.
 */
@Component("auditManagerV2")
public class AuditManager {
    private static final Logger LOG = LoggerFactory.getLogger(AuditManager.class);

    /**
     * When true, search skips its readAudit check.
     */
    private boolean allowReadEverything;
    private IAuditRecordDao auditRecordDao;
    private boolean enableAudit;
    /**
     * Final so the same instance can serve as the lock; changeAuditLevel replaces its contents
     * instead of the reference.
     */
    private final Set<AuditLevel> levels = new HashSet<>();

    /**
     * Unbounded queue that hands records from request threads to the consumer thread, so audit()
     * returns without waiting on the database.
     */
    private LinkedBlockingQueue<AuditRecord> recordQueue = new LinkedBlockingQueue<>();

    public AuditManager(Environment env, IAuditRecordDao auditRecordDao) {
        this.auditRecordDao = auditRecordDao;
        this.enableAudit = env.getProperty(
                GuardianVars.GUARDIAN_SERVER_AUDIT_ENABLED.varname,
                boolean.class,
                GuardianVars.GUARDIAN_SERVER_AUDIT_ENABLED.defaultBoolVal);
        String levelStr = env.getProperty(
                GuardianVars.GUARDIAN_SERVER_AUDIT_LEVEL.varname,
                GuardianVars.GUARDIAN_SERVER_AUDIT_LEVEL.defaultVal);
        this.allowReadEverything = env.getProperty(
                GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.varname,
                boolean.class,
                GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.defaultBoolVal);

        // Whitespace is removed before splitting, so " ALL , foo " becomes ["ALL", "foo"]. ALL is
        // kept, while "foo" is logged and skipped, because valueOf matches enum names exactly and
        // case-sensitively. An empty setting yields one empty token, which is rejected the same
        // way and leaves the set empty.
        String[] levelArr = levelStr.replaceAll("\\s+", "").split(",");
        for (String level : levelArr) {
            try {
                levels.add(AuditLevel.valueOf(level));
            } catch (IllegalArgumentException e) {
                LOG.warn("Wrong audit level: {}, ignore it", level);
            }
        }
        LOG.info("Audit enabled: {}, audit level: {}", this.enableAudit, getAuditLevelInString());
        // consume record queue in a daemon thread
        Thread daemonConsumerThread = new Thread(() -> {
            while (true) {
                try {
                    // take blocks until a record arrives, so the thread is idle when nothing is
                    // being audited.
                    AuditRecord auditRecord = recordQueue.take();
                    saveRecord(auditRecord);
                } catch (InterruptedException e) {
                    LOG.warn("DaemonConsumerThread interrupted");
                }
            }
        });
        // As a daemon, this thread does not keep the JVM alive; the shutdown hook below saves
        // records still in the queue at exit.
        daemonConsumerThread.setDaemon(true);
        daemonConsumerThread.setName("guardian-server-audit-consumer");
        daemonConsumerThread.start();
        // add shutdown hook to consume remain record queue
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            AuditRecord auditRecord;
            // poll returns null once the queue is empty, which ends the drain loop instead of
            // blocking.
            while ((auditRecord = recordQueue.poll()) != null) {
                saveRecord(auditRecord);
            }
        }));
    }

    public void audit(AuditRecord auditRecord) {
        synchronized (levels) {
            // return directly if audit disabled or audit level is NONE
            if (!enableAudit || levels.contains(AuditLevel.NONE)) {
                return;
            }
            // return directly if audit level not contain the level of AuditRecord
            if (!(levels.contains(AuditLevel.ALL) || levels.contains(auditRecord.getLevel()))) {
                return;
            }
        }
        try {
            // put to record queue
            if (!recordQueue.add(auditRecord)) {
                LOG.warn("Cannot put AuditRecord {} to record queue", auditRecord.toString());
            }
        } catch (Exception e) {
            LOG.warn("Cause: ", e);
        }
    }

    @SelfDefinedAuth
    public SPSearchResult<AuditRecord> search(
            SessionVo sessionVo,
            SPSearchFilter<AuditFilterParams> searchFilter) throws GuardianException {
        // the "readAudit" auth is only required when reading everything is not allowed
        if (!allowReadEverything) {
            AuthUtil.assertAuthorized(sessionVo, "readAudit");
        }
        return auditRecordDao.list(searchFilter);
    }

    @RequireAdminPriv("changeAuditLevel")
    public void changeAuditLevel(SessionVo sessionVo, List<AuditLevel> levels) {
        // A null list leaves the current levels unchanged, and the change is still logged.
        if (levels != null) {
            synchronized (this.levels) {
                // can only process one request at a time even if the server
                // is started with multiple request processing threads
                this.levels.clear();
                this.levels.addAll(levels);
            }
        }
        LOG.info("Audit level changed to {}", getAuditLevelInString());
    }

    public Set<AuditLevel> getAuditLevel() {
        return levels;
    }

    /**
     * A save failure is logged and the record is dropped, so one bad record does not stop the
     * consumer loop or the shutdown drain.
     */
    private void saveRecord(AuditRecord auditRecord) {
        try {
            auditRecordDao.save(auditRecord);
        } catch (GuardianException e) {
            LOG.error("Error saving audit record {}", auditRecord, e);
        }
    }

    /**
     * Produces the enabled levels separated by spaces, with a trailing space and in HashSet
     * iteration order. It is used only for log messages.
     */
    private String getAuditLevelInString() {
        StringBuilder levelStr = new StringBuilder();
        synchronized (levels) {
            for (AuditLevel level : levels) {
                levelStr.append(level).append(" ");
            }
        }
        return levelStr.toString();
    }

}
