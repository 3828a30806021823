/*
 * Caches a component's compiled statements in memory and answers policy checks from that cache.
 * start loads once synchronously, then a daemon thread calls refresh at a fixed delay. Each
 * refresh first compares the server's update time and fetches the statements only when it changed.
 * checkPolicy reads the current list without locking and contacts the server only for the user,
 * and only when some statement applies to the resource.
 */
package io.zennenex.guardian.abac.core.engine;

import io.zennenex.guardian.abac.core.expr.StatementExpression;
import io.zennenex.guardian.abac.core.utils.PolicyUtil;
import io.zennenex.guardian.client.GuardianClient;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.model.v2.EnvContextVo;
import io.zennenex.guardian.common.model.v2.PolicyResult;
import io.zennenex.guardian.common.model.v2.ResourceVo;
import io.zennenex.guardian.common.model.v2.StatementVo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the statements of one component, fetched from the Guardian server through the Guardian
 * client, and checks them in process. Every refresh period it asks the server when the
 * component's policies last changed and fetches the statements again when that time moved. The
 * groups and roles of a user come from the server when a check needs them.
 */
class ClientPolicyEngine implements IPolicyEngine {

    private static final Logger LOG = LoggerFactory.getLogger(ClientPolicyEngine.class);

    private final GuardianClient client;
    private final String component;
    private final long refreshPeriod;
    /**
     * Makes start idempotent: only the first call loads the statements and schedules the refresh
     * thread.
     */
    private final AtomicBoolean started = new AtomicBoolean();

    /**
     * Always replaced whole, never changed in place. A checkPolicy running during a refresh
     * therefore sees either the old list or the new one, never a partial one.
     */
    private volatile List<Entry> statements = Collections.emptyList();
    private volatile Timestamp updateTime;
    /**
     * Needed besides updateTime because both start out null. If the server returns a null time,
     * Objects.equals(null, null) would otherwise skip the very first fetch.
     */
    private volatile boolean loaded;

    private static class Entry {
        final StatementVo statement;
        final StatementExpression expression;

        Entry(StatementVo statement, StatementExpression expression) {
            this.statement = statement;
            this.expression = expression;
        }
    }

    ClientPolicyEngine(GuardianClient client, String component, long refreshPeriod) {
        this.client = client;
        this.component = component;
        this.refreshPeriod = refreshPeriod;
    }

    @Override
    public void start() {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        // Runs before scheduling, so statements are in place when start returns, provided the
        // server answered.
        refresh();
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "guardian-policy-engine-" + component);
            thread.setDaemon(true);
            return thread;
        });
        // The delay counts from the end of each refresh. With a 30000 ms period, a refresh that
        // takes 2 s is followed by the next one about 32 s after the first began.
        executor.scheduleWithFixedDelay(this::refresh, refreshPeriod, refreshPeriod, TimeUnit.MILLISECONDS);
    }

    /**
     * Fetches the statements when the policies changed since the last fetch. A failure is logged
     * and the statements fetched before stay in use.
     */
    void refresh() {
        // Every exception is caught, because a task run by scheduleWithFixedDelay that throws gets
        // no further runs.
        try {
            Timestamp time = client.getPolicyUpdateTime(component);
            if (loaded && Objects.equals(time, updateTime)) {
                return;
            }
            List<Entry> entries = new ArrayList<>();
            List<StatementVo> fetched = client.getStatements(component);
            if (fetched != null) {
                for (StatementVo statement : fetched) {
                    try {
                        // A statement that PolicyUtil.convert rejects is dropped alone, and the
                        // rest still load.
                        entries.add(new Entry(statement, PolicyUtil.convert(statement)));
                    } catch (IllegalArgumentException e) {
                        LOG.error("Statement {} of component {} cannot be checked and is left out", statement.getId(),
                                component, e);
                    }
                }
            }
            // updateTime changes only after a complete fetch, so a failure leaves the old time and
            // the next round tries again.
            statements = entries;
            updateTime = time;
            loaded = true;
            LOG.info("Loaded {} policy statement(s) of component {}, updated at {}", entries.size(), component, time);
        } catch (GuardianClientException | RuntimeException e) {
            LOG.error("Failed to load the policy statements of component {}", component, e);
        }
    }

    @Override
    public PolicyResult checkPolicy(String user, ResourceVo resource, String action, EnvContextVo context) {
        List<StatementExpression> applying = new ArrayList<>();
        for (Entry entry : statements) {
            // Only statements whose resources match are kept. With none left the answer is
            // NOT_APPLY, and the server is never asked for the user.
            if (PolicyUtil.appliesTo(entry.statement.getResources(), resource)) {
                applying.add(entry.expression);
            }
        }
        if (applying.isEmpty()) {
            return PolicyResult.NOT_APPLY;
        }
        UserVo userVo = null;
        try {
            userVo = client.getUser(user);
        } catch (GuardianClientException e) {
            LOG.warn("Cannot read user {}", user, e);
        }
        // When the lookup fails or finds nothing, the check goes on with a UserVo built from the
        // name alone.
        if (userVo == null) {
            userVo = new UserVo(user);
        }
        return PolicyUtil.checkStatements(userVo, action, context, applying);
    }
}
