package io.zennenex.guardian.persistence.dao.iface;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.persistence.model.abac.Service;

/**
 * Services that have ABAC policies.
 */
public interface IResourceServiceDao {

    /**
     * The service of that name, or null when it has no policies.
     */
    Service getServiceByName(String serviceName) throws GuardianException;
}
