package io.zennenex.guardian.resource.inceptor;

import io.zennenex.guardian.resource.ResourceEntry;

import java.util.List;

/**
 * The SQL engine's reply to GET /api/pools, read by Gson: the scheduler in use (e.g. "FURION")
 * and the pools it is running.
 */
class InceptorSchedulerResponse {

    private String schedulerType;
    private List<ResourceEntry> inceptorPools;

    String getSchedulerType() {
        return schedulerType;
    }

    List<ResourceEntry> getInceptorPools() {
        return inceptorPools;
    }
}
