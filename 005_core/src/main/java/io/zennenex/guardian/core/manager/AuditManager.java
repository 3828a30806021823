/*
 * Buffers audit records in memory and writes them to the audit DAO on a background daemon thread,
 * so callers of audit do not wait on persistence. The single eagerly built instance reads the
 * enable flag, the comma-separated level list and the read-everything flag from configuration. It
 * then starts the consumer thread and registers a shutdown hook that drains whatever is still
 * queued. audit and changeAuditLevel share the level set under a lock on that set. search checks a
 * read permission, unless configuration allows reading everything, and passes a paged filter to
 * the DAO.
 */
package io.zennenex.guardian.core.manager;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.audit.AuditLevel;
import io.zennenex.guardian.common.model.audit.AuditRecord;
import io.zennenex.guardian.common.model.query.SearchResult;
import io.zennenex.guardian.common.model.query.params.AuditFilterParams;
import io.zennenex.guardian.common.model.query.params.StatelessPagedAuditFilterParams;
import io.zennenex.guardian.core.util.AuthUtil;
import io.zennenex.guardian.persistence.dao.GuardianDaoFactory;
import io.zennenex.guardian.persistence.dao.iface.IAuditRecordDao;
import io.zennenex.guardian.utils.search.SPSearchFilter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.directory.fortress.core.model.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class AuditManager {

  private static final Logger LOG = LoggerFactory.getLogger(AuditManager.class);

  /**
   * Operation names used in the permission checks, also passed as the argument of the thrown
   * exception.
   */
  private static final String READ_AUDIT = "readAudit";
  private static final String CHANGE_AUDIT_LEVEL = "changeAuditLevel";

  /**
   * Created when the class loads, so configuration reading, DAO lookup and thread start happen
   * once.
   */
  private static AuditManager instance = new AuditManager();

  /**
   * Unbounded queue: audit is the producer, and the consumer thread and the shutdown hook both
   * take from it.
   */
  private LinkedBlockingQueue<AuditRecord> recordQueue = new LinkedBlockingQueue<>();
  private boolean enableAudit;
  /**
   * Guarded by synchronizing on the set itself in audit, changeAuditLevel and
   * getAuditLevelInString.
   */
  private final Set<AuditLevel> levels = new HashSet<>();
  private IAuditRecordDao auditRecordDao;
  private boolean allowReadEverything;

  private String serverIp = "unknown";

  private AuditManager() {
    GuardianConfiguration conf = new GuardianConfiguration();
    allowReadEverything = conf.getBoolean(GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.varname,
            GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.defaultBoolVal);
    enableAudit = conf.getBoolean(GuardianVars.GUARDIAN_SERVER_AUDIT_ENABLED.varname,
            GuardianVars.GUARDIAN_SERVER_AUDIT_ENABLED.defaultBoolVal);
    String levelStr = conf.get(GuardianVars.GUARDIAN_SERVER_AUDIT_LEVEL.varname,
            GuardianVars.GUARDIAN_SERVER_AUDIT_LEVEL.defaultVal);
    // Whitespace is stripped before splitting, so " ALL , NONE" becomes ["ALL","NONE"]; each name
    // must match an enum constant exactly.
    String[] levelArr = levelStr.replaceAll("\\s+", "").split(",");
    for (String level : levelArr) {
      try {
        levels.add(AuditLevel.valueOf(level));
      } catch (IllegalArgumentException e) {
        // Unknown names are skipped, so a setting with only bad names leaves the set empty and
        // audit then drops every record.
        LOG.warn("Wrong audit level: {}, ignore it", level);
      }
    }
    LOG.info("Audit enabled: {}, audit level: {}", enableAudit, getAuditLevelInString());

    auditRecordDao = GuardianDaoFactory.getAuditRecordDao();

    Thread daemonConsumerThread = new Thread(new Runnable() {
      @Override public void run() {
        while (!Thread.currentThread().isInterrupted()) {
          try {
            AuditRecord auditRecord = recordQueue.take();
            // Takes one record at a time, blocking while the queue is empty; saveRecord swallows
            // GuardianException so one failed save does not end the loop.
            saveRecord(auditRecord);
          } catch (InterruptedException e) {
            LOG.warn("DaemonConsumerThread is interrupted and will exit.");
            Thread.currentThread().interrupt();
            break;
          }
        }
      }
    });
    // As a daemon it does not keep the JVM alive; records left in the queue at exit are saved by
    // the shutdown hook.
    daemonConsumerThread.setDaemon(true);
    daemonConsumerThread.setName("guardian-server-audit-consumer");
    daemonConsumerThread.start();

    // flush remaining records on shutdown
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      @Override public void run() {
        AuditRecord auditRecord;
        // poll returns null once the queue is empty, so the drain ends instead of blocking like
        // take.
        while ((auditRecord = recordQueue.poll()) != null) {
          saveRecord(auditRecord);
        }
      }
    }));

    try {
      // If the lookup fails, serverIp keeps "unknown".
      serverIp = InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException e) {
      LOG.warn("Cannot obtain guardian-server ip", e);
    }
  }

  public static AuditManager getInstance() {
    return instance;
  }

  public void audit(AuditRecord auditRecord) {
    boolean skip;
    synchronized (levels) {
      // A record is dropped when auditing is off, when NONE is present (it wins even over ALL), or
      // when neither ALL nor the record's level is in the set; with {ALL, NONE} everything is
      // dropped.
      skip = !enableAudit || levels.contains(AuditLevel.NONE) ||
              !(levels.contains(AuditLevel.ALL) || levels.contains(auditRecord.getLevel()));
    }
    if (skip) {
      return;
    }
    try {
      // Failures are logged, not thrown, so auditing never breaks the caller's operation.
      if (!recordQueue.add(auditRecord)) {
        LOG.warn("Cannot put AuditRecord {} to record queue", auditRecord.toString());
      }
    } catch (Exception e) {
      LOG.warn("Cause: ", e);
    }
  }

  public SearchResult<AuditRecord> search(Session session, StatelessPagedAuditFilterParams params)
          throws GuardianException {
    SPSearchFilter<AuditFilterParams> searchFilter =
            new SPSearchFilter<>(params, params.getPageSize(), params.getPageNumber());
    // When read-everything is configured, the permission check is skipped entirely.
    if (!allowReadEverything && !AuthUtil.checkPermission(session,
            "org.apache.directory.fortress.core.impl.ReviewMgrImpl", READ_AUDIT)) {
      throw new GuardianException(403, new String[]{READ_AUDIT});
    }
    try {
      return auditRecordDao.list(searchFilter);
    } catch (Exception e) {
      LOG.error("Exception occurred when searching audit record, filter {}", searchFilter, e);
      // Any DAO failure is wrapped, with its message as the exception argument.
      throw new GuardianException(63000, new String[]{e.getMessage()});
    }
  }

  public void changeAuditLevel(Session session, List<AuditLevel> levels) throws GuardianException {
    if (!AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl",
            CHANGE_AUDIT_LEVEL)) {
      throw new GuardianException(403, new String[]{CHANGE_AUDIT_LEVEL});
    }
    // A null list keeps the current levels; an empty list clears them, which makes audit drop
    // every record.
    if (levels != null) {
      synchronized (this.levels) {
        this.levels.clear();
        this.levels.addAll(levels);
      }
    }
    LOG.info("Audit level changed to {}", getAuditLevelInString());
  }

  /**
   * Returns the shared set itself, which changeAuditLevel mutates under its lock.
   */
  public Set<AuditLevel> getAuditLevel() {
    return levels;
  }

  public String getServerIp() {
    return serverIp;
  }

  /**
   * Errors are logged and swallowed so the consumer thread and the shutdown drain keep going.
   */
  private void saveRecord(AuditRecord auditRecord) {
    try {
      auditRecordDao.save(auditRecord);
    } catch (GuardianException e) {
      LOG.error("Error saving audit record {}", auditRecord, e);
    }
  }

  private String getAuditLevelInString() {
    // Space-separated with a trailing space, in the set's iteration order.
    StringBuilder levelStr = new StringBuilder();
    synchronized (levels) {
      for (AuditLevel level : levels) {
        levelStr.append(level);
        levelStr.append(" ");
      }
    }
    return levelStr.toString();
  }
}
