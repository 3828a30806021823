package io.zennenex.guardian.abac.core.engine;

import io.zennenex.guardian.common.model.v2.EnvContextVo;
import io.zennenex.guardian.common.model.v2.PolicyResult;
import io.zennenex.guardian.common.model.v2.ResourceVo;

/**
 * Checks ABAC policies inside a service's own process.
 */
public interface IPolicyEngine {

    /**
     * Loads the policies and keeps them up to date from then on.
     */
    void start();

    PolicyResult checkPolicy(String user, ResourceVo resource, String action, EnvContextVo context);
}
