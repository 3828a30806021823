package io.zennenex.guardian.resource.inceptor.hms.sync;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metastore synchronization for SQL-engine services, switched by guardian.server.hms.sync.enabled
 * (off by default). This build holds no metastore follower: nothing in the server reads synchronized
 * metastore objects or paths, so an enabled switch is reported and nothing is synchronized.
 */
public class HMSSyncService {

    private static final Logger LOG = LoggerFactory.getLogger(HMSSyncService.class);

    private static final HMSSyncService INSTANCE = new HMSSyncService();

    private HMSSyncService() {
    }

    public static HMSSyncService getInstance() {
        return INSTANCE;
    }

    public void startSync(String serviceName, Map<String, String> configs, boolean restart) {
        GuardianConfiguration conf = new GuardianConfiguration();
        if (!conf.getBoolean(GuardianVars.GUARDIAN_SERVER_HMS_SYNC_ENABLED.varname,
                GuardianVars.GUARDIAN_SERVER_HMS_SYNC_ENABLED.defaultBoolVal)) {
            LOG.info("Metastore sync is disabled, skip service {}", serviceName);
            return;
        }
        LOG.warn("Metastore sync is enabled, but this server has no metastore follower; service {} is not synchronized",
                serviceName);
    }
}
