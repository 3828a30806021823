/*
 * Hands out one shared ClientPolicyEngine per component name, built on the client
 * GuardianClientFactory returns for the configuration. The engine is returned unstarted: callers
 * must call start(), which is safe to repeat.
 */
package io.zennenex.guardian.abac.core.engine;

import io.zennenex.guardian.client.GuardianClientFactory;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * One policy engine per component (guardian.permission.component), on the Guardian client the
 * configuration makes.
 */
public class PolicyEngineFactory {

    /**
     * A plain HashMap guarded by getInstance being static synchronized, which keeps the get and
     * the put atomic.
     */
    private static final Map<String, IPolicyEngine> ENGINES = new HashMap<>();

    private PolicyEngineFactory() {
    }

    public static synchronized IPolicyEngine getInstance(GuardianConfiguration conf) throws GuardianClientException {
        String component = conf.get(GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname,
                GuardianVars.GUARDIAN_PERMISSION_COMPONENT.defaultVal);
        if (StringUtils.isEmpty(component)) {
            // A missing or empty component cannot key an engine, so it raises error 50107.
            throw new GuardianClientException(50107);
        }
        IPolicyEngine engine = ENGINES.get(component);
        if (engine == null) {
            // Read only when the engine is created. Later calls for the same component get the
            // first engine and its period, whatever their configuration says. ClientPolicyEngine
            // treats the period as milliseconds.
            long refreshPeriod = conf.getLong(GuardianVars.GUARDIAN_CLIENT_CACHE_UPDATE_PERIOD.varname,
                    GuardianVars.GUARDIAN_CLIENT_CACHE_UPDATE_PERIOD.defaultLongVal);
            engine = new ClientPolicyEngine(GuardianClientFactory.getInstance(conf), component, refreshPeriod);
            ENGINES.put(component, engine);
        }
        return engine;
    }
}
